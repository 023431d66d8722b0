/*
 * Drives the friend tab, the friend management and details screens, and the search results screen
 * through Robolectric, while plain XMPP clients for other users log in, change presence and
 * disconnect. Each test logs alice in through UcTestSupport and finds list rows by their display
 * name. Roster, presence and vCard data arrive on other threads, so the tests poll with waitFor
 * and idle the main looper by hand wherever a posted UI update must run before an assertion. Each
 * screen started by a click is read from the application's queue of started intents and built with
 * Robolectric. The clicks and reads must therefore stay paired one to one, or the queue gets out
 * of step.
 */
package cn.com.galvevio.uc.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.MainTab;
import cn.com.galvevio.uc.ui.MySettingActivity;
import cn.com.galvevio.uc.ui.search.SearchFriendsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The friend list (live, also after a re-login), remark and details, searching my friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {

	/**
	 * Connections for other users are kept in fields so a test can send presence from them or
	 * disconnect them part way through.
	 */
	private XMPPConnection bob;
	private XMPPConnection carol;

	/**
	 * Runs after every test, pass or fail, so the next test starts with no one logged in.
	 */
	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	/**
	 * Fails with a cast or null error when the row lacks a TextView with this id, so a wrong
	 * layout fails the test at once.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The group header's "（online/total）". */
	private static String count(FriendActivity friends, String group) {
		// Group header rows are found by group name, the same way friend rows are found by display
		// name.
		return text(UcTestSupport.friendRow(friends, group), R.id.textView_GroupOnlineCount);
	}

	/**
	 * Used as a waitFor condition, because the avatar image downloads in the background. It turns
	 * true once the row shows the image from url in its online (colour) or offline (grey) form.
	 */
	private static boolean avatarIs(FriendActivity friends, String name, String url, boolean online) {
		return UcTestSupport.showsAvatar(UcTestSupport.friendRow(friends, name).findViewById(R.id.imageView_Item_Avater),
				url, online);
	}

	/**
	 * Returns the resource id the status badge drawable was made from, or 0 when there is no
	 * drawable, so 0 means no badge; an away friend gives R.drawable.status_away.
	 */
	private static int badge(FriendActivity friends, String name) {
		ImageView iv = UcTestSupport.friendRow(friends, name).findViewById(R.id.imageView_Item_Status);
		return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void friendListShowsGroupsRowsAndLiveStatus() throws Exception {
		// bob logs in before alice, so his presence is already on the server when her roster first
		// loads.
		bob = UcTestSupport.plainClient("bob", "bob123");
		MainTab main = UcTestSupport.login("alice", "alice123");
		final FriendActivity friends = UcTestSupport.friendTab(main);

		// The roster arrives after login on another thread, so the row must exist before any row
		// is read.
		UcTestSupport.waitFor("bob's list row", () -> UcTestSupport.friendRow(friends, "阿波") != null);
		View bobRow = UcTestSupport.friendRow(friends, "阿波");
		assertEquals("忙碌中", text(bobRow, R.id.textView_Item_Mood));
		// Headers read online over total: bob is online in 我的好友, giving （1/1）, while the one
		// member of each of the other two groups is offline, giving （0/1）.
		assertEquals("（1/1）", count(friends, "我的好友"));
		assertEquals("（0/1）", count(friends, "同事"));
		assertEquals("（0/1）", count(friends, "陌生人"));
		assertNotNull(UcTestSupport.friendRow(friends, "大卫"));
		// A plain available presence shows no status badge.
		assertEquals(0, badge(friends, "阿波"));
		// 头像从 URL 下载; 在线彩色, 离线灰色
		UcTestSupport.waitFor("bob's avatar", () -> avatarIs(friends, "阿波", "http://faces.example/avatar/avatar_bob.png", true));
		UcTestSupport.waitFor("carol's grey avatar", () -> avatarIs(friends, "卡罗", "http://faces.example/avatar/avatar_carol.png", false));

		// An available presence with mode away changes only the badge; the online count stays the
		// same.
		Presence away = new Presence(Presence.Type.available);
		away.setMode(Presence.Mode.away);
		bob.sendPacket(away);
		UcTestSupport.waitFor("bob away", () -> badge(friends, "阿波") == R.drawable.status_away);
		// Logging carol in raises her group's count to （1/1） and turns her avatar from grey to
		// colour.
		carol = UcTestSupport.plainClient("carol", "carol123");
		UcTestSupport.waitFor("carol online", () -> "（1/1）".equals(count(friends, "同事")));
		assertTrue(avatarIs(friends, "卡罗", "http://faces.example/avatar/avatar_carol.png", true));
		// Disconnecting bob drops his group back to （0/1）, clears the badge and greys his avatar.
		bob.disconnect();
		UcTestSupport.waitFor("bob offline", () -> "（0/1）".equals(count(friends, "我的好友")));
		assertEquals(0, badge(friends, "阿波"));
		assertTrue(avatarIs(friends, "阿波", "http://faces.example/avatar/avatar_bob.png", false));

		// 断网, 网络回来后重新登录: 列表跟着新连接的 roster 变
		final List<Exception> lost = new CopyOnWriteArrayList<Exception>();
		UcClient.getInstance().getXmppCon().addConnectionListener(new AbstractConnectionListener() {
			public void connectionClosedOnError(Exception e) {
				lost.add(e);
			}
		});
		// The fake server cuts the link of 10001, alice's uid. The connection must close on error
		// before the connectivity broadcast below is sent.
		UcTestSupport.server().cut("10001");
		UcTestSupport.waitFor("the lost link", () -> !lost.isEmpty());
		// The connected Wi-Fi broadcast is what starts the re-login. It only matters after the
		// link is already lost.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", ShadowNetworkInfo
				.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		final View relogin = main.findViewById(R.id.view_ReLogin_Notice);
		// Waiting first for the notice to show and then to hide proves a whole re-login ran,
		// rather than catching the state before the cut.
		UcTestSupport.waitFor("the re-login notice", () -> relogin.getVisibility() == View.VISIBLE);
		UcTestSupport.waitFor("logged in again", () -> relogin.getVisibility() != View.VISIBLE);
		Thread.sleep(100); // 好友列表的 ReLoginSuccess 紧跟 MainTab 的
		// Runs the friend list's own posted update before any count is read.
		shadowOf(Looper.getMainLooper()).idle();
		// bob is still offline, so the list reflects the new connection's roster and not the
		// online state it showed before the cut.
		assertEquals("（0/1）", count(friends, "我的好友"));
		// A fresh bob connection must show up through presence on the new connection.
		bob = UcTestSupport.plainClient("bob", "bob123");
		UcTestSupport.waitFor("bob online again", () -> "（1/1）".equals(count(friends, "我的好友")));
	}

	/** The values of the details screen's rows, top to bottom. */
	private static List<String> details(Activity details) {
		// Rows with no value view are skipped, so the list holds only the values, in screen order.
		List<String> values = new ArrayList<String>();
		ViewGroup rows = details.findViewById(R.id.LinearLayout_GroupDetails);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView value = rows.getChildAt(i).findViewById(R.id.textView_GroupDetails_Value);
			if (value != null) {
				values.add(value.getText().toString());
			}
		}
		return values;
	}

	private static <T extends Activity> T next(Class<T> screen) {
		// Takes the next started intent and checks that it targets screen. It then builds that
		// activity through setup, so its lifecycle runs up to resumed.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	private static void remark(FriendsManagementActivity management, String name) {
		// Opens the remark dialog, types the name and confirms. The main looper is then idled, so
		// the toast and the views are updated before the caller checks them.
		management.findViewById(R.id.View_FriendManagement_ModifyRemarks).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText_Remarks)).setText(name);
		dialog.findViewById(R.id.bt_ModifyRemarks_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void remarkAndDetailsOfFriendAndMe() throws Exception {
		final FriendActivity friends = UcTestSupport.friendTab(UcTestSupport.login("alice", "alice123"));
		UcTestSupport.waitFor("carol's row", () -> UcTestSupport.friendRow(friends, "卡罗") != null);
		// The management icon on carol's row starts FriendsManagementActivity, whose nick view
		// starts out showing 卡罗.
		UcTestSupport.friendRow(friends, "卡罗").findViewById(R.id.ImageView_Child_Management).performClick();
		final FriendsManagementActivity management = next(FriendsManagementActivity.class);
		assertEquals("卡罗", text(management.getWindow().getDecorView(), R.id.textView_FriendManagement_Nick));

		// A saved remark shows the success toast, then replaces the nick both on the management
		// screen and in the friend list.
		remark(management, "老同事");
		assertEquals(management.getString(R.string.modifyRemarksSuccess), ShadowToast.getTextOfLatestToast());
		UcTestSupport.waitFor("the remark shown", () -> "老同事".equals(
				text(management.getWindow().getDecorView(), R.id.textView_FriendManagement_Nick)));
		UcTestSupport.waitFor("the remark in the list", () -> UcTestSupport.friendRow(friends, "老同事") != null);
		// The server's roster for 10001 holds the remark under carol's JID, so the change reached
		// the server and not only the local list.
		assertTrue(UcTestSupport.server().roster("10001").get("10003@uc.galvevio.com.cn").contains("老同事"));

		// The age row is the current year minus the birth year, so with a birth year of 1990 it
		// reads 35 in the year 1990 + 35.
		int age = Calendar.getInstance().get(Calendar.YEAR);
		management.findViewById(R.id.View_FriendManagement_Detailed_Info).performClick();
		final Activity carol = next(FriendDetailsActivity.class);
		// The vCard loads in the background, and ten value rows mean it has arrived. Empty strings
		// are fields the vCard leaves blank.
		UcTestSupport.waitFor("carol's vCard", () -> details(carol).size() == 10);
		assertEquals(Arrays.asList("10003", "卡罗", "", "李卡罗", "女", "" + (age - 1990), "中国", "广东", "广州", "产品经理"),
				details(carol));

		// An empty remark brings the nick back in the list.
		remark(management, "");
		UcTestSupport.waitFor("the nick back in the list", () -> UcTestSupport.friendRow(friends, "卡罗") != null);
		// 不在任何分组里的大卫
		UcTestSupport.friendRow(friends, "大卫").findViewById(R.id.ImageView_Child_Management).performClick();
		// 大卫 is in no group, yet setting and clearing his remark go through the same dialog and
		// update the list the same way.
		FriendsManagementActivity dave = next(FriendsManagementActivity.class);
		remark(dave, "老乡");
		UcTestSupport.waitFor("the remark of a contact in no group", () -> UcTestSupport.friendRow(friends, "老乡") != null);
		remark(dave, "");
		UcTestSupport.waitFor("大卫 back in the list", () -> UcTestSupport.friendRow(friends, "大卫") != null);

		// The settings menu item starts MySettingActivity. Its my-details row opens the same
		// details screen, titled with my_information.
		friends.onOptionsItemSelected(new RoboMenuItem(R.id.friend_Setting));
		next(MySettingActivity.class).findViewById(R.id.View_MySettings_MyDetails).performClick();
		final Activity me = next(FriendDetailsActivity.class);
		assertEquals(me.getString(R.string.my_information), text(me.getWindow().getDecorView(), R.id.textView_Title));
		UcTestSupport.waitFor("my vCard", () -> details(me).size() == 10);
		// My own vCard fills the same ten rows in the same order.
		assertEquals(Arrays.asList("10001", "小艾", "今天心情不错", "艾丽", "女", "" + (age - 1988), "中国", "北京", "海淀", "喜欢旅行和摄影"),
				details(me));
	}

	/** Searches as the search dialog does: ACTION_SEARCH with the query to SearchFriendsResult. */
	private static SearchFriendsResult search(String query) {
		// SearchManager.QUERY carries the text, as the system search dialog would deliver it.
		Intent it = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchFriendsResult.class)
				.putExtra(SearchManager.QUERY, query);
		SearchFriendsResult result = Robolectric.buildActivity(SearchFriendsResult.class, it).setup().get();
		// Idling lets the activity's posted results reach the list before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Rows are built straight from the adapter without being attached; a null adapter gives an
		// empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// In search results the second view holds the uid, so a row reads like "阿波 10002".
			rows.add(text(row, R.id.textView_Item_Nick) + " " + text(row, R.id.textView_Item_Mood));
		}
		return rows;
	}

	@Test
	public void searchMyFriendsByUidOrNick() throws Exception {
		final FriendActivity friends = UcTestSupport.friendTab(UcTestSupport.login("alice", "alice123"));
		// The search menu item reports that it was handled; the queries themselves are fed
		// directly through search().
		assertTrue(friends.onOptionsItemSelected(new RoboMenuItem(R.id.friend_Search)));

		// The nick prefix 阿 matches only 阿波.
		SearchFriendsResult byNick = search("阿");
		assertEquals(Arrays.asList("阿波 10002"), rows(byNick.getListView()));
		// Clicking a result opens the chat with the friend's full JID in the "user" extra and
		// finishes the results screen.
		shadowOf(byNick.getListView()).performItemClick(0);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FriendChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("10002@uc.galvevio.com.cn", chat.getStringExtra("user"));
		assertTrue(byNick.isFinishing());

		// A full uid matches as well.
		assertEquals(Arrays.asList("卡罗 10003"), rows(search("10003").getListView()));
		SearchFriendsResult none = search("没有这人");
		assertEquals(0, rows(none.getListView()).size());
		// No match leaves the list empty and shows the not-found text.
		assertEquals(View.VISIBLE, none.findViewById(R.id.textView_SearchFriend_Null).getVisibility());

		// Every query, found or not, is saved as a recent suggestion in the provider. Column 0 of
		// the cursor is read, and the cursor is then closed.
		Cursor saved = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://cn.com.galvevio.uc.ui.search.SearchSuggestionSampleProvider/suggestions"),
				new String[] { "query" }, null, null, null);
		List<String> queries = new ArrayList<String>();
		while (saved.moveToNext()) {
			queries.add(saved.getString(0));
		}
		saved.close();
		assertTrue(queries.containsAll(Arrays.asList("阿", "10003", "没有这人")));
	}
}
