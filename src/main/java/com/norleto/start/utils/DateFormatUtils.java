package com.norleto.start.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps of chat messages and conversations.
 */
public class DateFormatUtils {

	/**
	 * Today gives the time ("14:05"), yesterday the localized word and the time, an earlier day of
	 * this year "MM-dd HH:mm", and older dates "yyyy-MM-dd HH:mm".
	 */
	public static String getFormatTime(Context context, Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		if (sameDay(now, then)) {
			return time;
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(yesterday, then)) {
			return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTimeInMillis(), DateUtils.DAY_IN_MILLIS)
					+ " " + time;
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
