package com.ixsarex.util;

/**
 * time helpers of the chat layer.
 */
public class DateUtils {

	// two messages closer than this share one time row
	private static final long INTERVAL_IN_MILLISECONDS = 30 * 1000;

	private static long lastTimestamp;

	/**
	 * a time-based id: the current milliseconds, raised above the last one given out, so no two are alike.
	 */
	public static synchronized String getTimestampStr() {
		long now = System.currentTimeMillis();
		lastTimestamp = now > lastTimestamp ? now : lastTimestamp + 1;
		return Long.toString(lastTimestamp);
	}

	public static boolean isCloseEnough(long time1, long time2) {
		return Math.abs(time1 - time2) < INTERVAL_IN_MILLISECONDS;
	}

}
