package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.norleto.start.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * the location screens without a map (the send through ChatActivity is in ChatScreensTest): the
 * pick before and with a known position, and the display of a received location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapActivityTest {

	@Test
	public void pickSendsOnlyAKnownPosition() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		BaiduMapActivity none = Robolectric.buildActivity(BaiduMapActivity.class,
				new Intent(app, BaiduMapActivity.class)).setup().get();
		View send = none.findViewById(R.id.btn_send_location);
		assertEquals(View.VISIBLE, send.getVisibility());
		assertFalse(send.isEnabled());

		// the last known position is there at once
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(10.6);
		last.setLongitude(103.5);
		last.setTime(1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class,
				new Intent(app, GoogleMapActivity.class)).setup().get();
		map.findViewById(R.id.btn_send_location).performClick();
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals(10.6, shadowOf(map).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(103.5, shadowOf(map).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
	}

	@Test
	public void showModeDisplaysTheReceivedLocation() {
		// as MessageAdapter opens a location message
		Application app = RuntimeEnvironment.getApplication();
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class,
				new Intent(app, GoogleMapActivity.class).putExtra("latitude", 11.5).putExtra("longitude", 104.9)
						.putExtra("address", "Phnom Penh")).setup().get();
		assertEquals("Phnom Penh\nLatitude 11.500000, longitude 104.900000",
				((TextView) map.findViewById(R.id.tv_location)).getText().toString());
		assertEquals(View.GONE, map.findViewById(R.id.btn_send_location).getVisibility());
	}
}
