package com.ixsarex.util;

/**
 * small helpers of the chat layer.
 */
public class EasyUtils {

	/**
	 * the conversation id of the calls with a number: the number in the form the phone book stores
	 * (no blanks, dashes or parentheses, "+" as "00"), so calls and chats with it share one conversation.
	 */
	public static String generateCallLogThreadId(String number) {
		if (number == null) {
			return "";
		}
		return number.replaceAll("\\s+", "").replaceAll("-", "").replace("+", "00").replaceAll("\\(", "")
				.replaceAll("\\)", "");
	}

}
