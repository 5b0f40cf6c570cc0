/*
 * Stand-in for the SIP library's MediaState: the audio routing the service has set.
 */
package com.normetix.api;

public class MediaState {
	public boolean isMicrophoneMute;
	public boolean isSpeakerphoneOn;
	public boolean isBluetoothScoOn;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaState)) {
			return false;
		}
		MediaState m = (MediaState) o;
		return m.isMicrophoneMute == isMicrophoneMute && m.isSpeakerphoneOn == isSpeakerphoneOn
				&& m.isBluetoothScoOn == isBluetoothScoOn;
	}

	@Override
	public int hashCode() {
		return (isMicrophoneMute ? 1 : 0) | (isSpeakerphoneOn ? 2 : 0) | (isBluetoothScoOn ? 4 : 0);
	}
}
