/*
 * Shows the user and their contacts on a map, keeping one item per UC ID in poiItemMap. Each
 * device location fix rebuilds that map on a worker thread so it holds only the user's own item,
 * then asks contacts for their positions. Location extensions arriving in Presence packets either
 * trigger a reply carrying the user's own position or add a contact's item. Every redraw and
 * recentre goes through mHandler, which either centres on the user's item or rebuilds the overlay
 * from poiItemMap. onCreate must build the views, location manager and handler before
 * requestLocationUpdates, because location callbacks end in mHandler. The packet listener is added
 * in onResume and removed in onDestroy.
 */
package cn.com.galvevio.uc.ui.map;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.packet.LocationExtension;
import cn.com.galvevio.uc.ui.AboutActivity;
import cn.com.galvevio.uc.ui.MySettingActivity;
import cn.com.galvevio.uc.util.ImageUtils;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.Geocoder;
import com.autonavi.mapapi.MapActivity;
import com.autonavi.mapapi.MapController;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

/**
 * 
 * @Description:地图界面
 *                  
 */
public class UcMapActivity extends MapActivity {

	private MapView mapView = null;
	private MapController ctrlMap = null;
	
	/**
	 * The user's own item, replaced on each fix by the worker thread; it stays null until the
	 * first fix, and while it is null the centre button and location replies both do nothing.
	 */
	private PoiItem myPoiItem = null; 
	/**
	 * Dot that UcPoiOverlay draws beneath the user's own marker.
	 */
	private Bitmap myDot = null;
	private UcPoiOverlay ucPoiOverlay = null;
	/**
	 * Written by the location worker thread and the packet listener and read on the handler's
	 * thread, so it is a concurrent map; keyed by UC ID, so a newer response from the same contact
	 * replaces the older item.
	 */
	private Map<String, PoiItem> poiItemMap = new ConcurrentHashMap<String, PoiItem>();
	/**
	 * Refilled from poiItemMap on each rebuild and handed to the new overlay; only touched inside
	 * handleMessage.
	 */
	private List<PoiItem> poiList = new ArrayList<PoiItem>();
	
	/**
	 * Passes only packets carrying an extension with element x and namespace vika:location to
	 * packetListener.
	 */
	private PacketExtensionFilter mapFilter = new PacketExtensionFilter("x", "vika:location");
	private PacketListener packetListener = null;

	private LocationManager locationManager;
	
	private Button bt_MyPosition;
	
	private Dialog dialog_ShareNotice;
	
	private Handler mHandler = null;
	/**
	 * Message code for centring on the user's item; any other code rebuilds the overlay.
	 */
	private final int MyPosition = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must come before initListener, because the click listener is attached to the
		// button found here.
		initView();
		initLocationManager();
		initHandler();
		initListener();
		initUcListener();
		requestLocationUpdates();
	}

	/**
	 * 加载整个布局和各个控件，可以在此初始化控件状态或对控件属性进行更改。
	 */
	private void initView() {
		setContentView(R.layout.map_uc);
		mapView = (MapView) findViewById(R.id.ucMapView);
		mapView.setBuiltInZoomControls(true);
		ctrlMap = mapView.getController();
		myDot = ImageUtils.drawableToBitmap(getResources().getDrawable(R.drawable.map_dot));
		bt_MyPosition =(Button) findViewById(R.id.Button_Map_MyPosition);
		// Runs before onResume, where checkShareLocation reads the share setting through
		// isShareLocation.
		UcPacketManager.getInstance().setShareLocationFromDB(this);
	} 

	private void initLocationManager() {
		String serviceName=Context.LOCATION_SERVICE;
		locationManager=(LocationManager) this.getSystemService(serviceName);
	}
	
	/**
	 * 注册位置更新,位置变化时会自动回调locationListener
	 */
	private void requestLocationUpdates() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setSpeedRequired(true);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly false the chosen provider may be one that is currently disabled.
		String provider=locationManager.getBestProvider(criteria, false);
		// Updates arrive no more often than every 5000 ms, and only after at least 5 m of
		// movement.
		locationManager.requestLocationUpdates(provider, 5000, 5, locationListener);
	}

	/**
	 * what为MyPosition时定位到我的位置,否则重绘所有联系人的位置
	 */
	private void initHandler() {
		// Created during onCreate on the main thread, so handleMessage runs there even when the
		// worker thread or the packet listener sends the message.
		mHandler = new Handler(){
			int w = -1;
			@Override
			public void handleMessage(Message msg) {
				w = msg.what;
				if(w==MyPosition) 
				{
					// Without a fix there is nothing to centre on, so the button press is ignored.
					if(myPoiItem != null) {
						try{
						ctrlMap.setCenter(myPoiItem.getPoint());
						ctrlMap.zoomToSpan(1000, 1000);
						} catch (NullPointerException e) {
							UiUtils.ucToast(UcMapActivity.this, "ctrlMap = null");
						}
					}
				} else {
					try {
					if(mapView != null && mapView.getOverlays() != null){
					// Removes the previous overlay and any child views it attached to the map, so
					// stale markers and popups do not remain.
					mapView.getOverlays().clear();
					mapView.removeAllViews();
					
					poiList.clear();
					// Snapshot of the live items, including the user's own item once a fix exists.
					poiList.addAll(getPoiItemMap().values());
					// The default marker is null because every item gets its own marker through
					// setMarker before it is stored.
					ucPoiOverlay = new UcPoiOverlay(UcMapActivity.this, null, poiList, myDot);
					ucPoiOverlay.addToMap(mapView);
					mapView.invalidate();
					}
					} catch(NullPointerException e) {
						UiUtils.ucToast(UcMapActivity.this, "mapView.getOverlays() = null");
					}
				}
			}
		};
	}
	
	private void initListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			Message msg = null;
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.Button_Map_MyPosition) {
					// obtainMessage takes a pooled Message whose what is MyPosition, so the
					// handler takes the recentre branch.
					msg=mHandler.obtainMessage(MyPosition);
					mHandler.sendMessage(msg);
				}
			}
		};
		bt_MyPosition.setOnClickListener(listener);
	}
	
	private void initUcListener() {
		packetListener = new PacketListener() {
			Presence p = null;
			@Override
			public void processPacket(Packet packet) {
				/*** 处理带位置扩展的Presence包 ***/
				p = (Presence) packet;
				PacketExtension ext_Location = p.getExtension("x", "vika:location");
				if(ext_Location != null){
					LocationExtension locationExt = (LocationExtension) ext_Location;
					// Only presences carrying the location extension reach
					// processLocationExtension; all others are ignored.
					processLocationExtension(p.getFrom(), locationExt);
				}
			}
		};
	}	
	
	/**
	 * 处理位置请求或位置响应
	 *
	 * @param from 对方的MyJid
	 * @param locationExt 位置外展
	 */
	private void processLocationExtension(String from, LocationExtension locationExt) {
		if(locationExt.getType() != null){
			if(locationExt.getType().equals(LocationExtension.Type.request)) { //收到位置请求
				// Replies only when the user has agreed to share and a fix exists; otherwise the
				// request is silently dropped.
				if(UcPacketManager.getInstance().isShareLocation() && myPoiItem != null){ //如果响应请求,则发送我的位置
					// E6 integer coordinates are divided back to degrees, e.g. 31230416 becomes
					// 31.230416.
					double lon = myPoiItem.getPoint().getLongitudeE6()/1E6;
					double lat = myPoiItem.getPoint().getLatitudeE6()/1E6;
					String address = myPoiItem.getSnippet();
					UcClient.getInstance().responseLocation(this, from, lon, lat, address);
				}
			} else if(locationExt.getType().equals(LocationExtension.Type.response)) { //收到位置信息
				String user = UcUtils.getBareJID(from);
				String uid = UcUtils.getUcID(from);
				String nick = UcClient.getInstance().getFriendName(UcClient.getInstance().getRosterEntryByUser(user), true);
				// Degrees become E6 integers by multiplying by 1E6 and truncating the result
				// toward zero, e.g. 31.2304167 becomes 31230416.
				GeoPoint gp = new GeoPoint((int)(locationExt.getLatitude()*1E6), (int)(locationExt.getLongitude()*1E6));
				PoiItem pi = new PoiItem(uid, gp, nick, locationExt.getAddress());
				pi.setMarker(UcAvaterManager.getInstance().getMapMarker(this, uid));
				pi.setTypeCode("00|");
				// The arrival time in milliseconds is stored as text; UcPoiOverlay shows it
				// formatted beside the contact's nick.
				pi.setTypeDes(""+System.currentTimeMillis());
				poiItemMap.put(uid, pi);
				// Runs on the packet listener's thread, so the redraw is handed to mHandler.
				updateMapView();
			}
		}
	}
	
	/**
	 * Builds a fixed contact item the same way a response does, but sends no redraw; the item
	 * appears at the next rebuild.
	 */
	protected void addTestPoiItem() {
		String from = "10000001@chat.example/android";
		String user = UcUtils.getBareJID(from);
		String uid = UcUtils.getUcID(from);
		String nick = UcClient.getInstance().getFriendName(UcClient.getInstance().getRosterEntryByUser(user), true);
		GeoPoint gp = new GeoPoint(39982646, 116312238);
		PoiItem pi = new PoiItem(uid, gp, nick, "测试地址");
		pi.setMarker(UcAvaterManager.getInstance().getMapMarker(this, uid));
		pi.setTypeCode("00|");
		pi.setTypeDes(""+System.currentTimeMillis());
		poiItemMap.put(uid, pi);
	}

	private Map<String, PoiItem> getPoiItemMap() {
		// A read-only view backed by the live map, so it can reflect puts made by other threads
		// while the handler copies it.
		return Collections.unmodifiableMap(poiItemMap);
	}

	/**
	 * 通知handler操作地图
	 */
	private void updateMapView() {
		// Code 0 differs from MyPosition (1), so the handler takes the rebuild branch.
		mHandler.sendEmptyMessage(0);
	}
	
	/**
	 * 请求好友位置,并在新线程中更新位置
	 */
	private void startLocationsUpdateThread(final Location myLocation) {
		// Null fixes are ignored; otherwise the thread resets the items to the user's own and then
		// asks contacts, whose replies come back later through packetListener.
		if(myLocation != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					changeAllLocations(myLocation);
					UcClient.getInstance().requestLocation(UcMapActivity.this, null);
				}
			}).start();
		}
	}
	
	/**
	 * 更新全部联系人位置
	 */
	private void changeAllLocations(final Location myLocation) {
		// Every fix drops all contact items, so contacts reappear only once they answer the
		// request sent afterwards; when no item can be built, the old items are kept but the map
		// is still redrawn.
		myPoiItem = UcLocationUtils.getMyPoiItem(myLocation);
		if(myPoiItem != null){
			myPoiItem.setMarker(UcAvaterManager.getInstance().getMyMapMarker(this));
			myPoiItem.setTypeCode("00|");
			poiItemMap.clear();
			poiItemMap.put(UcClient.getInstance().getLocalUcID(), myPoiItem);
		} 
		updateMapView();
	}
	
	private void checkShareLocation() {
		// Called on every resume, so the prompt reappears each time while sharing stays off.
		if(!UcPacketManager.getInstance().isShareLocation()){
			showShareNoticeUI();
		}
	}
	
	/**
	 * 显示是否共享位置的提示框
	 */
	private void showShareNoticeUI() {
		// The dialog is built once and then reused; only the OK button changes the setting.
		if(dialog_ShareNotice == null){
			dialog_ShareNotice = new Dialog(UcMapActivity.this, R.style.Theme_CustomDialog);
			dialog_ShareNotice.setContentView(R.layout.custom_dialog_text);
			dialog_ShareNotice.setCancelable(true);
			TextView tv_Title = (TextView) dialog_ShareNotice.findViewById(R.id.textView_TextCustomDialogTitle);
			TextView tv_Message = (TextView) dialog_ShareNotice.findViewById(R.id.textView_TextCustomDialogMessage);
			Button bt_Ok = (Button) dialog_ShareNotice.findViewById(R.id.bt_ok_TextCustomDialog);
			Button bt_Cancel = (Button) dialog_ShareNotice.findViewById(R.id.bt_cancel_TextCustomDialog);	
			tv_Title.setText(R.string.map_share_location_title);
			tv_Message.setText(R.string.map_share_notice);
			bt_Ok.setText(R.string.agree);
			bt_Cancel.setText(R.string.refuse);
			View.OnClickListener okListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog_ShareNotice.dismiss();
					// Once sharing is saved as on, later location requests are answered in
					// processLocationExtension.
					UcPacketManager.getInstance().setAndSaveShareLocation(UcMapActivity.this, true);
				}
			};
			bt_Ok.setOnClickListener(okListener);
			bt_Cancel.setOnClickListener(UiUtils.getCancelListener(dialog_ShareNotice));
		}
		dialog_ShareNotice.show();
	}

	/**
	 * <p>Title: getTotalAddress</p>
	 * <p>Description: 根据address的内容合成一个完整的地址</p>
	 * @param address
	 * @return
	 */
	protected String getTotalAddress(Address address) {
		// Joins the non-null parts, from country down to sub-thoroughfare, with no separator; e.g.
		// country "A" and locality "B" with all else null gives "AB", and a null address gives the
		// empty string.
		String add ="";
		if(address!=null) {
			String s = address.getCountryName();
			if(s!=null) {
				add+=s;
			}
			s = address.getAdminArea();
			if(s!=null) {
				add+=s;
			}
			s = address.getSubAdminArea();
			if(s!=null) {
				add+=s;
			}
			s = address.getLocality();
			if(s!=null) {
				add+=s;
			}
			s = address.getSubLocality();
			if(s!=null) {
				add+=s;
			}
			s = address.getFeatureName();
			if(s!=null) {
				add+=s;
			}
			s = address.getThoroughfare();
			if(s!=null) {
				add+=s;
			}
			s = address.getSubThoroughfare();
			if(s!=null) {
				add+=s;
			}
		}
		return add;
	}
	
	private Address getAddressFromLocation(double latitude, double longitude) {
		List<Address> listAddress;
		Address address = null;
		try {
			Geocoder geoCoder = new Geocoder(this);
			// Asks for at most one result; the result is null when the list is empty or an
			// IOException occurs.
			listAddress = geoCoder.getFromLocation(latitude, longitude,1);
			if (listAddress.size() > 0) {
				address = listAddress.get(0);
				UiUtils.log(this.getClass().getSimpleName(), 
						address.getCountryName()+" "+address.getAdminArea()
						+" "+address.getSubAdminArea()+" "+address.getLocality()
						+" "+address.getSubLocality()+" "+address.getFeatureName()
						+" "+address.getThoroughfare()+" "+address.getSubThoroughfare());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return address;
	}
	
	/**
	 * <p>Title: getAddressByGeoPoint</p>
	 * <p>Description: 根据一个点的经纬坐标来获取系统的Address</p>
	 * @param geoPoint
	 */
	protected Address getAddressByGeoPoint(GeoPoint geoPoint) {
		Address address = null;
		if(geoPoint!=null) {
			// Converts E6 integers to degrees before geocoding; a null point gives null.
			double geoLatitude = geoPoint.getLatitudeE6()/1E6;
			double geoLongitude = geoPoint.getLongitudeE6()/1E6;
			address = getAddressFromLocation(geoLatitude, geoLongitude);
		}
		return address;
	}
	
	/**
	* <p>Title: getAddressFromLocation</p>
	* <p>Description: 根据一个Location来获取系统的Address</p>
	* @param location
	*/
	protected Address getAddressFromLocation(Location location) {
		// A null location yields null without calling the geocoder.
		if(location!=null) {
		return getAddressFromLocation(location.getLatitude(), location.getLongitude());
		} else {
			return null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.map_Setting:
			showSettingUI();
			break;
		case R.id.map_About:
			showAboutUI();
			break;
		case R.id.map_Exit:
			exitUC();
			break;
		default:
			// Unknown items with no submenu show their title as a toast and count as handled;
			// those with a submenu return false so default handling continues.
			if (!item.hasSubMenu()) {
				Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
				break;
			}
			returnValue = false;
			break;
		}
		return returnValue;
	}
	
	private void showSettingUI() {
		Intent it = new Intent();
		// Started through the parent activity, so this activity must run embedded in one.
		it.setClass(getParent(), MySettingActivity.class);
		getParent().startActivity(it);
	}

	private void showAboutUI() {
		Intent it = new Intent();
		it.setClass(this, AboutActivity.class);
		startActivity(it);
	}
	
	private void exitUC() {
		UiUtils.exitUC(this);
	}
	
	/**
	 * 请求好友位置并刷新地图
	 */
	private void flushMapView() {
		UcClient.getInstance().requestLocation(this, null);
		updateMapView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Without window focus the key goes to default handling; with focus, the parent's task
			// is moved to the background and a notification is started instead of finishing.
			if (!this.hasWindowFocus()) {
				result = super.onKeyDown(keyCode, event);
			} else {
				getParent().moveTaskToBack(true);
				UiUtils.startUcNotification(getParent());
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets packets passing mapFilter reach processLocationExtension; then the share prompt may
		// appear, and flushMapView asks contacts for positions and redraws the map.
		UcClient.getInstance().addPacketListener(packetListener, mapFilter);
		checkShareLocation();
		flushMapView();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onResume.
		UcClient.getInstance().removePacketListener(packetListener);
		if(locationManager != null){ //如果没成功实例化,不挂起GPS
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}
	
	/**
	 * Each fix starts a new worker thread through startLocationsUpdateThread; the other callbacks
	 * only log.
	 */
	private final LocationListener locationListener=new LocationListener(){
		@Override
		public void onLocationChanged(Location location) {
			startLocationsUpdateThread(location);
		}	
		@Override
		public void onProviderDisabled(String provider) {
			UiUtils.log(UcMapActivity.class.getSimpleName(), "onProviderDisabled:" + provider);
		}
		@Override
		public void onProviderEnabled(String provider) {
			UiUtils.log(UcMapActivity.class.getSimpleName(), "onProviderEnabled:" + provider);
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			UiUtils.log(UcMapActivity.class.getSimpleName(), "onStatusChanged:" + provider);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = this.getResources().getConfiguration().orientation;
		}
	}
	
}
