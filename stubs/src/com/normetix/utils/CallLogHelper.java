/*
 * Stand-in for the SIP library's CallLogHelper. The app keeps its call history in its chat store:
 * an ordered "de.ub0r.android.callmeter.INSERT_CALLLOG" broadcast, taken by ContactService, writes
 * it. calltype: 0 outgoing, 1 incoming, 2 missed (incoming, neither answered nor hung up by the
 * user); direct: 0 outgoing, 1 incoming; duration in seconds from the connection.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.normetix.api.SipUri;
import com.normetix.service.impl.SipCallSessionImpl;

public class CallLogHelper {
	public static final String ACTION_INSERT_CALLLOG = "de.ub0r.android.callmeter.INSERT_CALLLOG";

	public static void logValuesForCall(Context ctx, SipCallSessionImpl call) {
		int duration = call.getConnectStart() > 0
				? (int) ((SystemClock.elapsedRealtime() - call.getConnectStart()) / 1000) : 0;
		Intent intent = new Intent(ACTION_INSERT_CALLLOG);
		intent.setPackage(ctx.getPackageName());
		intent.putExtra("number", SipUri.parseSipContact(call.getRemoteContact()).userName);
		intent.putExtra("direct", call.isIncoming() ? 1 : 0);
		intent.putExtra("duration", duration);
		intent.putExtra("calltype", !call.isIncoming() ? 0 : call.isAnswer() ? 1 : 2);
		ctx.sendOrderedBroadcast(intent, null);
	}

	public static void logValuesForMcwillCall(Context ctx, SipCallSessionImpl call) {
		logValuesForCall(ctx, call);
	}
}
