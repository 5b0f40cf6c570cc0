package com.norleto.start.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * chat text with smileys: each smiley key is shown as its picture, everything else stays text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmileUtilsTest {

	@Test
	public void smileyKeysBecomeImages() throws Exception {
		String text = "hi [:D] there [(D)][:D] [x]";
		Spannable span = SmileUtils.getSmiledText(RuntimeEnvironment.getApplication(), text);
		assertEquals(text, span.toString());
		ImageSpan[] spans = span.getSpans(0, span.length(), ImageSpan.class);
		assertEquals(3, spans.length);
		Set<String> covered = new HashSet<String>();
		for (ImageSpan s : spans) {
			covered.add(span.getSpanStart(s) + "-" + span.getSpanEnd(s));
		}
		assertTrue(covered.contains("3-7"));
		assertTrue(covered.contains("14-19"));
		assertTrue(covered.contains("19-23"));

		// the grid's ee_N names lead to the keys, and only keys are known
		assertEquals("[(D)]", SmileUtils.class.getField("ee_35").get(null));
		assertTrue(SmileUtils.containsKey("[:-o]"));
		assertFalse(SmileUtils.containsKey("[x]"));
		assertEquals(0, SmileUtils.getSmiledText(RuntimeEnvironment.getApplication(), "plain")
				.getSpans(0, 5, ImageSpan.class).length);
	}
}
