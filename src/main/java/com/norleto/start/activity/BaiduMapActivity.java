package com.norleto.start.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norleto.start.R;

/**
 * A location without a map (no map SDK runs here). Started with "latitude", "longitude" and
 * "address" it shows them. Started without, it follows the device location and "send" returns
 * RESULT_OK with "latitude", "longitude" and "address" (the position as text).
 */
public class BaiduMapActivity extends BaseActivity {
	private TextView tvLocation;
	private View btnSend;
	private LocationManager locationManager;
	private Location location;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location newLocation) {
			showLocation(newLocation);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected int getContentViewID() {
		return R.layout.map_location;
	}

	@Override
	protected void findViewById() {
		tvLocation = (TextView) findViewById(R.id.tv_location);
		btnSend = findViewById(R.id.btn_send_location);
	}

	@Override
	protected void setUpView() {
	}

	@Override
	protected void loadAndShowData() {
		Intent intent = getIntent();
		if (intent.hasExtra("latitude")) {
			tvLocation.setText(intent.getStringExtra("address") + "\n" + getString(R.string.location_latlng,
					intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)));
			return;
		}
		btnSend.setVisibility(View.VISIBLE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// The newest last-known position shows at once; every enabled provider then keeps it
			// up to date.
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					showLocation(last);
				}
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		} catch (SecurityException e) {
			tvLocation.setText(R.string.unable_to_get_position);
		}
	}

	private void showLocation(Location newLocation) {
		location = newLocation;
		tvLocation.setText(getAddress());
		btnSend.setEnabled(true);
	}

	private String getAddress() {
		return getString(R.string.location_latlng, location.getLatitude(), location.getLongitude());
	}

	public void sendLocation(View v) {
		Intent data = new Intent();
		data.putExtra("latitude", location.getLatitude());
		data.putExtra("longitude", location.getLongitude());
		data.putExtra("address", getAddress());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	@Override
	protected void onClickEvent(View v) {

	}

	public void back(View v) {
		finish();
	}
}
