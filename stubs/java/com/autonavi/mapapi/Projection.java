/*
 * Plain stand-in for the AutoNavi map SDK (com.autonavi.mapapi), a map renderer that can't be had
 * here. Written from the app's calls in ui/map only; not the vendor's code.
 */
package com.autonavi.mapapi;

import android.graphics.Point;

/**
 * A flat projection: latitude and longitude map linearly to pixels around the view's centre, with
 * one scale for both axes chosen so that the map's spans fit in the view.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Fills out (a new Point when null) with the view coordinates of the point.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		int w = mapView.getWidth();
		int h = mapView.getHeight();
		double scale = Math.min(w / (double) mapView.lonSpanE6, h / (double) mapView.latSpanE6);
		out.x = w / 2 + (int) Math.round((in.getLongitudeE6() - (double) mapView.center.getLongitudeE6()) * scale);
		out.y = h / 2 - (int) Math.round((in.getLatitudeE6() - (double) mapView.center.getLatitudeE6()) * scale);
		return out;
	}
}
