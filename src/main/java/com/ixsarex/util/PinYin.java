package com.ixsarex.util;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * hanyu pinyin of names, for sorting, searching and the index letter.
 */
public class PinYin {

	private static HanyuPinyinOutputFormat format() {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		return format;
	}

	/**
	 * pinyin of each Chinese character, followed by a space; other characters are kept as they are.
	 */
	public static String getPinYin(String input) throws BadHanyuPinyinOutputFormatCombination {
		if (input == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = format();
		StringBuilder out = new StringBuilder();
		for (char c : input.trim().toCharArray()) {
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (py != null && py.length > 0) {
				out.append(py[0]).append(' ');
			} else {
				out.append(c);
			}
		}
		return out.toString().trim();
	}

	/**
	 * the initials: the first letter of each word of the pinyin ("zhang san" -> "zs").
	 */
	public static String getPinYinSimpleHeader(String input) throws BadHanyuPinyinOutputFormatCombination {
		StringBuilder out = new StringBuilder();
		for (String word : getPinYin(input).split("\\s+")) {
			if (word.length() > 0) {
				out.append(word.charAt(0));
			}
		}
		return out.toString();
	}

	/**
	 * the upper-case first letter of the pinyin, or "" for an empty name.
	 */
	public static String getPinYinFirstChar(String input) throws BadHanyuPinyinOutputFormatCombination {
		String py = getPinYin(input);
		if (py.length() == 0) {
			return "";
		}
		return py.substring(0, 1).toUpperCase(Locale.ROOT);
	}

	/**
	 * the upper-case first letter, "#" when it is no letter.
	 */
	public static String getFirstChar(String input) {
		String first;
		try {
			first = getPinYinFirstChar(input);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return "#";
		}
		if (first.length() == 0 || first.charAt(0) < 'A' || first.charAt(0) > 'Z') {
			return "#";
		}
		return first;
	}

}
