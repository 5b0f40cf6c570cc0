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
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norleto.start.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * the location screens without a map: the pick that ChatActivity sends as a location message
 * (latitude, longitude, address) and the display of a received one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapActivityTest {
	private Application app;
	private LocationManager locationManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private Location fix(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}

	@Test
	public void pickReturnsTheDevicePosition() {
		BaiduMapActivity map = Robolectric.buildActivity(BaiduMapActivity.class,
				new Intent(app, BaiduMapActivity.class)).setup().get();
		View send = map.findViewById(R.id.btn_send_location);
		// nothing known yet: nothing to send
		assertEquals(View.VISIBLE, send.getVisibility());
		assertFalse(send.isEnabled());

		shadowOf(locationManager).simulateLocation(fix(11.5564, 104.9282, 2000));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(send.isEnabled());
		send.performClick();

		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		Intent data = shadowOf(map).getResultIntent();
		assertEquals(11.5564, data.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(104.9282, data.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals("Latitude 11.556400, longitude 104.928200", data.getStringExtra("address"));
	}

	@Test
	public void pickStartsFromTheLastKnownPosition() {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(10.6, 103.5, 1000));
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class,
				new Intent(app, GoogleMapActivity.class)).setup().get();
		map.findViewById(R.id.btn_send_location).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals(10.6, shadowOf(map).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
	}

	@Test
	public void showModeDisplaysTheReceivedLocation() {
		// as MessageAdapter opens a location message
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class,
				new Intent(app, GoogleMapActivity.class).putExtra("latitude", 11.5).putExtra("longitude", 104.9)
						.putExtra("address", "Phnom Penh")).setup().get();
		assertEquals("Phnom Penh\nLatitude 11.500000, longitude 104.900000",
				((TextView) map.findViewById(R.id.tv_location)).getText().toString());
		assertEquals(View.GONE, map.findViewById(R.id.btn_send_location).getVisibility());
	}
}
