/*
 * Plain stand-in for the AutoNavi map SDK (com.autonavi.mapapi), a map renderer that can't be had
 * here. Written from the app's calls in ui/map only; not the vendor's code.
 */
package com.autonavi.mapapi;

/**
 * Moves and zooms its MapView's projection.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setView(point, mapView.latSpanE6, mapView.lonSpanE6);
	}

	/**
	 * Zooms so that the given spans (microdegrees) fit in the view around the current centre.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// Spans are set exactly, while a real map reaches only discrete zoom levels.
		mapView.setView(mapView.center, Math.max(latSpanE6, 1), Math.max(lonSpanE6, 1));
	}
}
