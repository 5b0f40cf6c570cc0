package com.norleto.start.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.easemob.user.domain.DialModel;
import com.norleto.start.query.impl.CallLogQueryService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * the dial-pad search over the recent calls: digits match numbers, letters match the pinyin
 * and the head letters of names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogQueryServiceTest {

	private static DialModel call(String name, String pinyin, String head, String number) {
		DialModel m = new DialModel();
		m.setName(name);
		m.setPyname(pinyin);
		m.setHeadChar(head);
		m.setTelnum(number);
		m.setContactType(0);
		return m;
	}

	private static List<DialModel> calls() {
		List<DialModel> list = new ArrayList<DialModel>();
		list.add(call("张三", "zhangsan", "zs", "13800001111"));
		list.add(call("李四", "lisi", "ls", "075523456789"));
		list.add(call("Zoe", "zoe", "z", "8613912345678"));
		return list;
	}

	private static List<String> numbers(List<DialModel> found) {
		List<String> out = new ArrayList<String>();
		for (DialModel m : found) {
			out.add(m.telnum);
		}
		return out;
	}

	@Test
	public void digitsAndLettersFindTheirCalls() {
		CallLogQueryService service = CallLogQueryService.getInstance();

		// a part of the number, anywhere in it
		List<String> found = numbers(service.queryFromResult(0, "0000", calls()));
		assertEquals(1, found.size());
		assertTrue(found.contains("13800001111"));

		// head letters and pinyin, in any case
		found = numbers(service.queryFromResult(0, "ZS", calls()));
		assertEquals(1, found.size());
		assertTrue(found.contains("13800001111"));
		found = numbers(service.queryFromResult(0, "si", calls()));
		assertEquals(1, found.size());
		assertTrue(found.contains("075523456789"));
		found = numbers(service.queryFromResult(0, "z", calls()));
		assertEquals(2, found.size());

		// an area code is also searched without its 0 ("0755" finds "755")
		found = numbers(service.queryFromResult(0, "0755", calls()));
		assertTrue(found.contains("075523456789"));

		// no match, and the name itself for other input
		assertTrue(service.queryFromResult(0, "999", calls()).isEmpty());
		assertTrue(service.queryFromResult(0, "qq", calls()).isEmpty());
		found = numbers(service.queryFromResult(0, "李", calls()));
		assertEquals(1, found.size());
	}
}
