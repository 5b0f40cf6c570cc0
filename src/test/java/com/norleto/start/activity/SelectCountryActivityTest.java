package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;

import com.norleto.start.R;
import com.norleto.start.domain.CountryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * the country pick of the login and registration screens: "country_code" with "+" and
 * "country_name", from R.array.country_labels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectCountryActivityTest {

	private List<String> shown(ListView list) {
		List<String> names = new ArrayList<String>();
		// row 0 is the search bar
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			names.add(((CountryModel) list.getItemAtPosition(i)).countryName);
		}
		return names;
	}

	private int rowOf(ListView list, String name) {
		return list.getHeaderViewsCount() + shown(list).indexOf(name);
	}

	@Test
	public void pickedCountryGoesBackWithPlusCode() {
		SelectCountryActivity screen = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_screen_list);
		List<String> names = shown(list);
		assertEquals(screen.getResources().getStringArray(R.array.country_labels).length, names.size());
		assertEquals("Australia", names.get(0));

		shadowOf(list).performItemClick(rowOf(list, "Cambodia"));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("+855", shadowOf(screen).getResultIntent().getStringExtra("country_code"));
		assertEquals("Cambodia", shadowOf(screen).getResultIntent().getStringExtra("country_name"));
	}

	/** the countries a new screen shows for the text typed into its search bar */
	private List<String> search(String text) throws InterruptedException {
		SelectCountryActivity screen = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_screen_list);
		int all = list.getCount();
		((EditText) screen.findViewById(R.id.query)).setText(text);
		// the filter runs on its own thread and answers on the main looper
		long end = SystemClock.uptimeMillis() + 5000;
		while (list.getCount() == all && SystemClock.uptimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shown(list);
	}

	@Test
	public void searchMatchesNameInitialsAndCode() throws InterruptedException {
		assertEquals(Arrays.asList("Cambodia"), search("camb"));
		assertEquals(Arrays.asList("United Arab Emirates"), search("uae"));
		assertEquals(Arrays.asList("Canada", "United States"), search("+1"));
		assertEquals(Arrays.asList("Cambodia", "Hong Kong", "Laos", "Macau"), search("85"));
	}
}
