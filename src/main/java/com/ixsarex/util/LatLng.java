package com.ixsarex.util;

/**
 * a map position in degrees.
 */
public class LatLng {

	public double latitude;

	public double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

}
