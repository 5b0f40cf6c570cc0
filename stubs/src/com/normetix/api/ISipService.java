/*
 * Stand-in for the SIP library's ISipService (an AIDL interface in the library). Hand-written Binder
 * interface with only the methods the app calls. SipService runs in the app's process, so
 * Stub.asInterface always hands back the local object and nothing is marshalled.
 */
package com.normetix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {
	String DESCRIPTOR = "com.normetix.api.ISipService";

	void sipLogin(String user, String pwd, String ip) throws RemoteException;
	void sipStop(int reason) throws RemoteException;
	void removeAllAccounts() throws RemoteException;
	void cancelNotification(int id) throws RemoteException;
	void makeCall(String number) throws RemoteException;
	int answer(int callId, int code) throws RemoteException;
	int hangup(int callId, int code) throws RemoteException;
	int sendDtmf(int callId, int keyCode) throws RemoteException;
	SipCallSession getCallInfo(int callId) throws RemoteException;
	SipCallSession[] getCalls() throws RemoteException;
	MediaState getCurrentMediaState() throws RemoteException;
	void setMicrophoneMute(boolean on) throws RemoteException;
	void setSpeakerphoneOn(boolean on) throws RemoteException;
	void setBluetoothOn(boolean on) throws RemoteException;
	String getUID() throws RemoteException;
	boolean hasSipCall() throws RemoteException;
	void setHasSipCall(boolean has) throws RemoteException;
	boolean hasMcWillCall() throws RemoteException;
	void setHasMcWillCall(boolean has) throws RemoteException;
	boolean mcWillCallFirst() throws RemoteException;
	void setMcWillCallFirst(boolean first) throws RemoteException;
	void openMediaStream() throws RemoteException;
	void closeMediaStream() throws RemoteException;
	void onMcuaRx(String data) throws RemoteException;
	void doubleStreamInfo(int callId, boolean on) throws RemoteException;
	void startRing(String number) throws RemoteException;
	void stopRing() throws RemoteException;
	void showNotificationForCall(SipCallSession call, boolean outgoing) throws RemoteException;
	void showNotificationForMissedCall(SipCallSession call) throws RemoteException;

	abstract class Stub extends Binder implements ISipService {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return iin instanceof ISipService ? (ISipService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
