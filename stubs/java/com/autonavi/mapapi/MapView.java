/*
 * Plain stand-in for the AutoNavi map SDK (com.autonavi.mapapi), a map renderer that can't be had
 * here. Written from the app's calls in ui/map only; not the vendor's code.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it draws its overlays through a simple Projection and lays out child views
 * placed at a GeoPoint (MapView.LayoutParams). It starts showing the whole world around 0,0.
 */
public class MapView extends ViewGroup {

	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6 = 180000000;
	int lonSpanE6 = 360000000;

	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<PoiOverlay> overlays = new ArrayList<PoiOverlay>();
	private boolean builtInZoomControls = false;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Kept only; this stand-in shows no zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public MapController getController() {
		return controller;
	}

	public List<PoiOverlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	void setView(GeoPoint center, int latSpanE6, int lonSpanE6) {
		this.center = center;
		this.latSpanE6 = latSpanE6;
		this.lonSpanE6 = lonSpanE6;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * A child's anchor is its point through the projection (or 0,0 without a point) moved by x, y;
	 * the alignment (Gravity bits) says which part of the child sits on the anchor.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.point != null) {
				projection.toPixels(lp.point, p);
			} else {
				p.set(0, 0);
			}
			int left = p.x + lp.x;
			int top = p.y + lp.y;
			int hGravity = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vGravity = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (hGravity == Gravity.CENTER_HORIZONTAL) {
				left -= w / 2;
			} else if (hGravity == Gravity.RIGHT) {
				left -= w;
			}
			if (vGravity == Gravity.CENTER_VERTICAL) {
				top -= h / 2;
			} else if (vGravity == Gravity.BOTTOM) {
				top -= h;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	/**
	 * The overlays first, then the child views (popups) above them.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * A tap goes to the overlays, the top one first.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP is handled: drags don't pan this stub, unlike a real map view.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(this, (int) event.getX(), (int) event.getY())) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0,
				Gravity.LEFT | Gravity.TOP);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return generateDefaultLayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, Gravity.LEFT | Gravity.TOP);
	}

	/**
	 * Places a child at a GeoPoint, moved by x, y pixels; alignment is Gravity bits (81 = bottom,
	 * centred horizontally).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
