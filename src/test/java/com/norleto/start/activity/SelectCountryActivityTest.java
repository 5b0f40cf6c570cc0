package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.norleto.start.R;
import com.norleto.start.domain.CountryModel;
import com.norleto.start.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * the country pick of the login and registration screens: "country_code" with "+" and
 * "country_name", from R.array.country_labels.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCountryActivityTest {

	@After
	public void tearDown() {
		// PreferenceUtils keeps its preferences in a static field across tests: back to no country
		PreferenceUtils utils = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
		utils.setCountryCode("");
		utils.setCountryName("");
	}

	private List<String> shown(ListView list) {
		List<String> names = new ArrayList<String>();
		// row 0 is the search bar
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			names.add(((CountryModel) list.getItemAtPosition(i)).countryName);
		}
		return names;
	}

	@Test
	public void loginShowsAndKeepsThePickedCountry() {
		CMTLoginActivity login = Robolectric.buildActivity(CMTLoginActivity.class).setup().get();
		login.findViewById(R.id.btn_show).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(SelectCountryActivity.class.getName(), pick.intent.getComponent().getClassName());

		SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, pick.intent).setup().get();
		ListView list = (ListView) countries.findViewById(R.id.lv_screen_list);
		List<String> names = shown(list);
		assertEquals(countries.getResources().getStringArray(R.array.country_labels).length, names.size());
		assertEquals("Australia", names.get(0));
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + names.indexOf("Japan"));
		shadowOf(login).receiveResult(pick.intent, shadowOf(countries).getResultCode(),
				shadowOf(countries).getResultIntent());

		assertEquals("+81", ((Button) login.findViewById(R.id.btn_select_code)).getText().toString());
		assertEquals("Japan(+81)", ((Button) login.findViewById(R.id.btn_show)).getText().toString());
		assertEquals("+81", PreferenceUtils.getInstance(login).getCountryCode());
		assertEquals("Japan", PreferenceUtils.getInstance(login).getCountryName());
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
