/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the services are never present, so
 * callers take their own branch for a device without them.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
