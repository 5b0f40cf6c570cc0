/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the services are always present, so
 * the callers go on to their map screen.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
