/*
 * Holds the permission name constants: two platform SIP permissions and one app-specific maps
 * permission.
 */
package com.norleto.start;

public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String MAPS_RECEIVE="com.norleto.start.permission.MAPS_RECEIVE";
        public static final String USE_SIP="android.permission.USE_SIP";
    }
}
