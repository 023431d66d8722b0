/*
 * Plain stand-in for the AutoNavi map SDK (com.autonavi.mapapi), a map renderer that can't be had
 * here. Written from the app's calls in ui/map only; not the vendor's code.
 */
package com.autonavi.mapapi;

/**
 * A point in microdegrees (degrees * 1E6).
 */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public String toString() {
		return latitudeE6 + "," + longitudeE6;
	}
}
