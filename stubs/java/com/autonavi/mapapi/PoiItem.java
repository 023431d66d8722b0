/*
 * Plain stand-in for the AutoNavi map SDK (com.autonavi.mapapi), a map renderer that can't be had
 * here. Written from the app's calls in ui/map only; not the vendor's code.
 */
package com.autonavi.mapapi;

import android.graphics.drawable.Drawable;

/**
 * One marked place: id, point, title, snippet, its own marker and type fields.
 */
public class PoiItem {

	private final String poiId;
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker = null;
	private String typeCode = null;
	private String typeDes = null;

	public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
		this.poiId = poiId;
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public String getPoiId() {
		return poiId;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * The item's own marker (null when none was set; the overlay then uses its default). The state
	 * is not used.
	 */
	public Drawable getMarker(int state) {
		return marker;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public void setTypeDes(String typeDes) {
		this.typeDes = typeDes;
	}

	public String getTypeDes() {
		return typeDes;
	}
}
