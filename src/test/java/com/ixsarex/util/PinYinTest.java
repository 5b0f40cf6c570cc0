package com.ixsarex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * the pinyin forms the contact lists sort, search and index by.
 */
public class PinYinTest {

	@Test
	public void chineseNamesBecomeSpacedPinyinInitialsAndAnIndexLetter() throws Exception {
		assertEquals("zhang san", PinYin.getPinYin(" 张三 "));
		assertEquals("lv Tom", PinYin.getPinYin("吕Tom"));
		assertEquals("zs", PinYin.getPinYinSimpleHeader(PinYin.getPinYin("张三")));
		assertEquals("Z", PinYin.getPinYinFirstChar("张三"));
		assertEquals("B", PinYin.getFirstChar("bob"));
	}

	@Test
	public void namesWithoutALeadingLetterGoUnderHash() throws Exception {
		assertEquals("#", PinYin.getFirstChar("123"));
		assertEquals("#", PinYin.getFirstChar(""));
		assertEquals("#", PinYin.getFirstChar("@home"));
	}

}
