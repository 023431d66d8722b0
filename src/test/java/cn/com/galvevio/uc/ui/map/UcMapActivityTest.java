/*
 * Robolectric tests for the map tab, with alice in the app and bob as a plain XMPP client. They
 * exchange presences that carry an x element in the vika:location namespace, typed request or
 * response, with mapx, mapy and address attributes. openMap answers the consent dialog, feeds a
 * GPS fix through the shadow LocationManager and waits for alice's marker. popupOf taps a marker
 * on the stub MapView and reads the popup. The first test checks markers, popups and recentring;
 * the second checks that bob's requests are answered only while sharing is on.
 */
package cn.com.galvevio.uc.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.MySettingActivity;
import cn.com.galvevio.uc.ui.MainTab;

import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.PoiItem;
import com.autonavi.mapapi.PoiOverlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The map tab shares my location and shows my friends' answers. */
@RunWith(RobolectricTestRunner.class)
public class UcMapActivityTest {

	private XMPPConnection bob;

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	/** bob's client: keeps every presence with a vika:location extension it gets. */
	private List<Packet> bobOnline() throws Exception {
		// Copy-on-write because the listener adds from a Smack thread while the test thread reads
		// the list.
		final List<Packet> got = new CopyOnWriteArrayList<Packet>();
		bob = UcTestSupport.plainClient("bob", "bob123");
		// Alice's requests and responses both pass this filter; responses() tells them apart.
		bob.addPacketListener(p -> got.add(p), new PacketExtensionFilter("x", "vika:location"));
		return got;
	}

	/** bob sends a presence to alice with the location extension in its wire form. */
	private void bobSends(final String attrs) {
		Presence p = new Presence(Presence.Type.available);
		// 10001 is alice's id, the same id her marker has.
		p.setTo("10001@uc.galvevio.com.cn");
		// The extension only serialises itself: attrs is pasted raw into the element, so callers
		// pass ready-quoted attributes such as type="request".
		p.addExtension(new PacketExtension() {
			public String getElementName() {
				return "x";
			}

			public String getNamespace() {
				return "vika:location";
			}

			public String toXML() {
				return "<x xmlns=\"vika:location\" " + attrs + "/>";
			}
		});
		bob.sendPacket(p);
	}

	/** Opens the map tab, answers the consent dialog and gives a location fix at 中关村. */
	private UcMapActivity openMap(MainTab main, boolean agree) throws Exception {
		main.getTabHost().setCurrentTabByTag("tab4");
		UcMapActivity map = (UcMapActivity) main.getLocalActivityManager().getActivity("tab4");
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		consent.findViewById(agree ? R.id.bt_ok_TextCustomDialog : R.id.bt_cancel_TextCustomDialog).performClick();
		// The choice must be stored as ShareLocation in the LOGIN_INFOS preferences.
		assertEquals(agree, map.getSharedPreferences("LOGIN_INFOS", 0).getBoolean("ShareLocation", false));
		pause();
		// The fix is 39.9840 N, 116.3150 E; the response test later expects mapx="116.315" and
		// mapy="39.984".
		fix(map, 39.9840, 116.3150);
		final MapView mv = map.findViewById(R.id.ucMapView);
		UcTestSupport.waitFor("my marker", () -> item(mv, "10001") != null);
		// This pause keeps the caller's next presence out of the throttle window after the fix.
		pause();
		return map;
	}

	/** UcClient drops a presence sent within 0.5 s of the last one; fixes and requests come slower. */
	private static void pause() throws InterruptedException {
		Thread.sleep(600);
	}

	private static void fix(UcMapActivity map, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow records the fix and passes it to the listeners registered for the GPS
		// provider.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private static PoiItem item(MapView mv, String uid) {
		// Returns the first item with that id over all overlays, or null while none has it; the
		// waits use null to mean the marker isn't shown yet.
		for (PoiOverlay o : mv.getOverlays()) {
			for (int i = 0; i < o.size(); i++) {
				if (o.getItem(i).getPoiId().equals(uid)) {
					return o.getItem(i);
				}
			}
		}
		return null;
	}

	private static Rect markerOf(MapView mv, PoiItem pi) {
		// The marker's bounds are taken relative to the item's projected pixel. For example,
		// bounds -10,-20,10,0 at point 100,200 give 90,180 to 110,200 on screen.
		Point p = mv.getProjection().toPixels(pi.getPoint(), null);
		Rect r = new Rect(pi.getMarker(0).getBounds());
		r.offset(p.x, p.y);
		return r;
	}

	/** Taps uid's marker where no other marker covers it and returns its popup's two lines. */
	private static String popupOf(MapView mv, String uid) {
		// Draws the whole map once into a bitmap of its own size before any marker rectangles are
		// read.
		mv.draw(new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888)));
		Rect r = markerOf(mv, item(mv, uid));
		// The tried spots are the centre, then one point near each corner. right - 2 and bottom -
		// 2 sit one pixel in from the last inside pixel, because Rect's right and bottom are
		// exclusive.
		int[][] spots = {{r.centerX(), r.centerY()}, {r.left + 1, r.top + 1}, {r.right - 2, r.top + 1},
				{r.left + 1, r.bottom - 2}, {r.right - 2, r.bottom - 2}};
		int[] tap = null;
		// A spot is kept only if no other item's marker rectangle contains it. If all five spots
		// are covered, tap ends as null.
		for (int i = 0; i < spots.length && tap == null; i++) {
			tap = spots[i];
			for (PoiOverlay o : mv.getOverlays()) {
				for (int j = 0; j < o.size() && tap != null; j++) {
					if (!o.getItem(j).getPoiId().equals(uid) && markerOf(mv, o.getItem(j)).contains(tap[0], tap[1])) {
						tap = null;
					}
				}
			}
		}
		long t = SystemClock.uptimeMillis();
		// Only an ACTION_UP is sent, because the stub MapView acts on that alone and offers it to
		// the overlays top first.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, tap[0], tap[1], 0));
		// Gives nick and address joined by '|', such as 小艾|北京市海淀区中关村.
		return ((TextView) mv.findViewById(R.id.textView_MapPopup_Nick)).getText() + "|"
				+ ((TextView) mv.findViewById(R.id.textView_MapPopup_Address)).getText();
	}

	@Test
	public void mapSharesMyLocationAndShowsFriends() throws Exception {
		bobOnline();
		// bob 有求必应; 查地址慢的时候, 他的回答也不丢
		bob.addPacketListener(p -> {
			// The match is on the raw XML, so only requests trigger an answer, never alice's own
			// responses.
			if (p.toXML().contains("type=\"request\"")) {
				bobSends("type=\"response\" mapx=\"121.4901\" mapy=\"31.2399\" address=\"上海市黄浦区外滩\"");
			}
		}, new PacketExtensionFilter("x", "vika:location"));
		MainTab main = UcTestSupport.login("alice", "alice123");
		// The location lookup answers 500 ms late only while the map opens; the finally block
		// resets the delay to 0 even if openMap fails.
		UcTestSupport.server().slow("/interface/location_api.php", 500);
		UcMapActivity map;
		try {
			map = openMap(main, true);
		} finally {
			UcTestSupport.server().slow("/interface/location_api.php", 0);
		}
		final MapView mv = map.findViewById(R.id.ucMapView);
		assertEquals("小艾|北京市海淀区中关村", popupOf(mv, "10001"));

		UcTestSupport.waitFor("bob's marker", () -> item(mv, "10002") != null);
		String popup = popupOf(mv, "10002");
		// The text inside 【】 is not pinned, only that it is non-empty.
		assertTrue(popup, popup.matches("阿波【.+】\\|上海市黄浦区外滩"));
		// mapy 31.2399 gives 31239900 microdegrees; the delta of 1 allows for rounding of the
		// double.
		assertEquals(31239900, item(mv, "10002").getPoint().getLatitudeE6(), 1);

		map.findViewById(R.id.Button_Map_MyPosition).performClick();
		// Recentring puts alice's point on the view's middle pixel, width / 2 by height / 2.
		UcTestSupport.waitFor("centred on me", () -> mv.getProjection()
				.toPixels(item(mv, "10001").getPoint(), null).equals(mv.getWidth() / 2, mv.getHeight() / 2));
	}

	@Test
	public void friendsRequestAnsweredOnlyWhileSharing() throws Exception {
		final List<Packet> atBob = bobOnline();
		MainTab main = UcTestSupport.login("alice", "alice123");
		UcMapActivity map = openMap(main, true);
		final List<String> seen = new CopyOnWriteArrayList<String>();
		// Records the id of every packet alice's client receives, so the test can tell when a
		// later packet from bob has been handled.
		UcClient.getInstance().addPacketListener(p -> seen.add(p.getPacketID()));
		bobSends("type=\"request\"");
		// Exactly one response must reach bob for one request.
		UcTestSupport.waitFor("my location at bob", () -> responses(atBob).size() == 1);
		String answer = responses(atBob).get(0);
		assertTrue(answer, answer.contains("mapx=\"116.315\"") && answer.contains("mapy=\"39.984\"")
				&& answer.contains("address=\"北京市海淀区中关村\""));

		// 设置里取消“分享位置”
		map.onOptionsItemSelected(new RoboMenuItem(R.id.map_Setting));
		Intent it = shadowOf((Activity) main).getNextStartedActivity();
		MySettingActivity settings = Robolectric.buildActivity(MySettingActivity.class, it).setup().get();
		settings.findViewById(R.id.View_MySettings_ShareLocation).performClick();
		// The stored ShareLocation must now be false.
		assertFalse(settings.getSharedPreferences("LOGIN_INFOS", 0).getBoolean("ShareLocation", true));
		pause();
		bobSends("type=\"request\"");
		// A plain presence sent right after the request works as a marker: once alice has seen its
		// id, the earlier request has been handled too, given in-order delivery.
		Presence sync = new Presence(Presence.Type.available);
		sync.setTo("10001@uc.galvevio.com.cn");
		bob.sendPacket(sync);
		UcTestSupport.waitFor("bob's request handled", () -> seen.contains(sync.getPacketID()));
		// 5 s 后的新定位发出的请求排在任何回答之后到达 bob
		pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Counts what bob holds that is not a response, so the wait below needs one request more
		// than now.
		final int requests = atBob.size() - responses(atBob).size();
		// A second fix at a different point, which the app follows with a request to bob.
		fix(map, 39.9087, 116.3975);
		UcTestSupport.waitFor("a new request at bob", () -> atBob.size() - responses(atBob).size() > requests);
		// Any reply to the request sent while not sharing would have reached bob before this new
		// request, so the response count must still be 1.
		assertEquals(1, responses(atBob).size());
	}

	/**
	 * Keeps the XML of packets containing type="response"; everything else bob got counts as a
	 * request.
	 */
	private static List<String> responses(List<Packet> got) {
		List<String> r = new ArrayList<String>();
		for (Packet p : got) {
			if (p.toXML().contains("type=\"response\"")) {
				r.add(p.toXML());
			}
		}
		return r;
	}
}
