/*
 * Map overlay that draws each item with the item's own marker, since the activity passes a null
 * default marker, and paints a dot under the user's own item. It supplies one popup view, inflated
 * once and refilled for each item, showing the nick, the arrival time for contacts, and the
 * address. The popup is placed above the focused item by an offset taken from the marker height,
 * which is measured once and cached.
 */
package cn.com.galvevio.uc.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.db.DateInfo;

import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.PoiItem;
import com.autonavi.mapapi.PoiOverlay;
import com.autonavi.mapapi.Projection;

import java.util.List;

/**
 * 
 * @Description:定制PopWin
 * 
 */
public class UcPoiOverlay extends PoiOverlay {

	private Context context;
	private LayoutInflater mInflater;
	private Bitmap myDot = null;
	/**
	 * Single popup view shared by all items; its text is rewritten on every getPopupView call.
	 */
	private View popupView = null;
	private Drawable popup_bk = null;
	/**
	 * Marker height, measured from the first focused item and then reused for all items.
	 */
	private int h_Marker = 0;
	
	public UcPoiOverlay(Context context, Drawable marker, List<PoiItem> list, Bitmap myDot) {
		super(marker, list);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.myDot = myDot;
	}
	
	/** 
	* <p>Title: draw</p> 
	* <p>Description: 绘制,在我的位置下画出myDot</p> 
	* @param canvas
	*/
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		// Walks the items from last to first; the dot is centred on the user's point, e.g. a 20x20
		// dot at pixel (100,200) is drawn from (90,190).
		for (int index = size() - 1; index >= 0; index--) {// 遍历所有item
			PoiItem poiItem = getItem(index);// 得到给定索引的item
			Point point = projection.toPixels(poiItem .getPoint(), null);
			if (poiItem != null) {
				if(poiItem.getPoiId().equals(UcClient.getInstance().getLocalUcID()) && myDot != null){
				Paint paintCircle = new Paint();
				int w = myDot.getWidth();
				int h = myDot.getHeight();
				canvas.drawBitmap(myDot, point.x-w/2, point.y-h/2, paintCircle);
				}
			}
			// Sets the marker bounds so the marker's bottom centre sits on the item's point.
			boundCenterBottom(poiItem.getMarker(android.R.attr.state_focused));
		}
		// The base class draws the markers after the dots, so each dot lies beneath its marker.
		super.draw(canvas, mapView, shadow); // 实际Overlay绘制
	}
	
	
	@Override
	protected View getPopupView(PoiItem p) {
		ViewHolder holder;
		if (popupView == null) {
            popupView = mInflater.inflate(R.layout.map_popup, null);
            holder = new ViewHolder();
            holder.tv_Nick = (TextView) popupView.findViewById(R.id.textView_MapPopup_Nick);
            holder.tv_Address = (TextView) popupView.findViewById(R.id.textView_MapPopup_Address);
            holder.iv_GoTo = (ImageView) popupView.findViewById(R.id.imageView_MapPopup_GoTo);
            // The go-to icon is always hidden in this popup.
            holder.iv_GoTo.setVisibility(View.INVISIBLE);
            popupView.setTag(holder);
        } else {
        	holder = (ViewHolder) popupView.getTag();
        } 
        holder.tv_Nick.setText(p.getTitle());
        // Only contacts get the time suffix, formatted by DateInfo.getTime from the millisecond
        // text stored in TypeDes.
        if(!p.getPoiId().equals(UcClient.getInstance().getLocalUcID())){
        	if(p.getTypeDes() != null){
        		holder.tv_Nick.append("【"+DateInfo.getTime(p.getTypeDes())+"】");
        	}
        }
        holder.tv_Address.setText(p.getSnippet());
		return popupView;
	}
	
	/** 
	* <p>Title: getLayoutParams</p> 
	* <p>Description: 返回布局参数</p> 
	* @param pi
	* @return
	*/
	private MapView.LayoutParams getLayoutParams(PoiItem pi) {
		if(pi != null){
			int w = MapView.LayoutParams.WRAP_CONTENT;
			int h = MapView.LayoutParams.WRAP_CONTENT;
			if(h_Marker == 0) h_Marker = pi.getMarker(android.R.attr.state_focused).getIntrinsicHeight();
			// Anchored at the item's point with a vertical offset of -h_Marker+10, e.g. a 48-pixel
			// marker gives -38.
			return new MapView.LayoutParams(w, h, pi.getPoint(), 0, -h_Marker+10, 81);
		}
		return null;
	}
	
	/** 
	* <p>Title: getLayoutParam</p> 
	* <p>Description: 返回当前焦点item的窗口参数</p> 
	* @return
	*/
	@Override
	protected MapView.LayoutParams getLayoutParam() {
		// With no focused item this returns null.
		return getLayoutParams(getFocus());
	}


	@Override
	public boolean showPopupWindow(MapView mapView, int index) {
		// Fills the shared popup view with this item's content before the base class shows it.
		if(getPopupView(getItem(index)) != null){
			return super.showPopupWindow(mapView, index);
		} else {
			return false;
		}
	}

	@Override
	protected Drawable getPopupBackground() {
		if(popup_bk == null) {
			// Loaded on first use and then reused for every popup.
			popup_bk = context.getResources().getDrawable(R.drawable.map_popup_over);
		}
		return popup_bk;
	}
	
	
	
	private class ViewHolder {
		TextView tv_Nick;
		TextView tv_Address;
		ImageView iv_GoTo;
	}

}
