/*
 * Plain stand-in for the AutoNavi map SDK (com.autonavi.mapapi), a map renderer that can't be had
 * here. Written from the app's calls in ui/map only; not the vendor's code.
 */
package com.autonavi.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Draws each item's marker (or the default marker) at its point, bottom centre on the point.
 * Tapping a marker, or showPopupWindow, focuses the item and puts getPopupView(item) on the map
 * at getLayoutParam().
 */
public class PoiOverlay {

	private final Drawable defaultMarker;
	private final List<PoiItem> items;
	private PoiItem focus = null;
	private View popupView = null;

	public PoiOverlay(Drawable defaultMarker, List<PoiItem> items) {
		this.defaultMarker = defaultMarker;
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	public PoiItem getItem(int index) {
		return items.get(index);
	}

	public PoiItem getFocus() {
		return focus;
	}

	private Drawable getMarkerOf(PoiItem item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (int i = 0; i < size(); i++) {
			PoiItem item = getItem(i);
			Drawable marker = getMarkerOf(item);
			if (marker == null) {
				continue;
			}
			if (marker.getBounds().isEmpty()) {
				boundCenterBottom(marker);
			}
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Sets the drawable's bounds so that its bottom centre is at 0,0.
	 */
	protected static Drawable boundCenterBottom(Drawable d) {
		if (d != null) {
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			d.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return d;
	}

	/**
	 * The view shown for the focused item; none here (a subclass gives one).
	 */
	protected View getPopupView(PoiItem item) {
		return null;
	}

	/**
	 * Where the popup goes: above the focused item's point.
	 */
	protected MapView.LayoutParams getLayoutParam() {
		if (focus == null) {
			return null;
		}
		return new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				focus.getPoint(), 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	protected Drawable getPopupBackground() {
		return null;
	}

	/**
	 * Focuses item index and shows its popup view on the map, replacing the one shown before.
	 * False when there is no popup view.
	 */
	public boolean showPopupWindow(MapView mapView, int index) {
		focus = getItem(index);
		View view = getPopupView(focus);
		if (view == null) {
			return false;
		}
		if (popupView != null && popupView.getParent() != null) {
			((ViewGroup) popupView.getParent()).removeView(popupView);
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		Drawable background = getPopupBackground();
		if (background != null) {
			view.setBackground(background);
		}
		mapView.addView(view, getLayoutParam());
		popupView = view;
		mapView.invalidate();
		return true;
	}

	public void addToMap(MapView mapView) {
		mapView.getOverlays().add(this);
	}

	/**
	 * A tap on an item's marker (the last drawn first) shows its popup.
	 */
	boolean onTap(MapView mapView, int x, int y) {
		Point p = new Point();
		Rect hit = new Rect();
		for (int i = size() - 1; i >= 0; i--) {
			Drawable marker = getMarkerOf(getItem(i));
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(getItem(i).getPoint(), p);
			hit.set(marker.getBounds());
			hit.offset(p.x, p.y);
			if (hit.contains(x, y)) {
				return showPopupWindow(mapView, i);
			}
		}
		return false;
	}
}
