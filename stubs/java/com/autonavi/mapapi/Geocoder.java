/*
 * Plain stand-in for the AutoNavi map SDK (com.autonavi.mapapi), a map renderer that can't be had
 * here. Written from the app's calls in ui/map only; not the vendor's code.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * No place names can be had here (the app gets its addresses from its own HTTP location lookup):
 * the answer is one Address holding just the coordinates asked about.
 */
public class Geocoder {

	public Geocoder(Context context) {
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		List<Address> list = new ArrayList<Address>();
		if (maxResults > 0) {
			Address address = new Address(Locale.getDefault());
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			list.add(address);
		}
		return list;
	}
}
