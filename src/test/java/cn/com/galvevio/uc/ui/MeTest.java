package cn.com.galvevio.uc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.client.MessageInfo;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ui.friend.FriendChatActivity;
import cn.com.galvevio.uc.ui.group.GroupChatActivity;
import cn.com.galvevio.uc.ui.recent.RecentMsgDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** My status, my settings, recent contacts, update check and About. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

	private static final String ALICE = "10001@uc.galvevio.com.cn";
	private static final String ROOM = "880001@group.uc.galvevio.com.cn";

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	private XMPPConnection bob() throws Exception {
		return UcTestSupport.plainClient("bob", "bob123");
	}

	/** Taps `opener`, which starts StatusDialogActivity through `host`, picks a row (-1: none) and presses OK. */
	private static void chooseStatus(Activity host, View opener, int row) throws Exception {
		opener.performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(StatusDialogActivity.class.getName(), intent.getComponent().getClassName());
		StatusDialogActivity dialog = Robolectric.buildActivity(StatusDialogActivity.class, intent).setup().get();
		ListView list = dialog.getListView();
		UcTestSupport.waitFor("status rows", () -> list.getChildCount() == 4);
		if (row >= 0) {
			list.performItemClick(list.getChildAt(row), row, row);
		}
		Thread.sleep(600); // the client sends at most one presence each 0.5 s
		dialog.findViewById(R.id.bt_custom_dialog_ok).performClick();
		assertTrue(dialog.isFinishing());
	}

	/** The screen comes to the front again (after the status dialog or a screen over it). */
	private static void backTo(Activity a) {
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
	}

	@Test
	public void statusReachesContactsRoomsTitleAndNotification() throws Exception {
		XMPPConnection bob = bob();
		MultiUserChat room = new MultiUserChat(bob, ROOM);
		room.join("bob", new Presence(Presence.Type.available));
		MainTab main = UcTestSupport.login("alice", "alice123");
		String aliceInRoom = ROOM + "/10001android";
		UcTestSupport.waitFor("alice in the room", () -> room.getOccupantPresence(aliceInRoom) != null);

		chooseStatus(main, main.findViewById(R.id.view_Status), 1);
		UcTestSupport.waitFor("away at bob", () -> bob.getRoster().getPresence(ALICE).getMode() == Presence.Mode.away
				&& room.getOccupantPresence(aliceInRoom).getMode() == Presence.Mode.away);
		assertEquals("available/away", UcTestSupport.server().lastPresence("10001"));
		backTo(main);
		assertEquals(R.drawable.status_away,
				shadowOf(main.findViewById(R.id.imageView_MyStatus).getBackground()).getCreatedFromResId());

		chooseStatus(main, main.findViewById(R.id.view_Status), 3);
		UcTestSupport.waitFor("alice gone for bob", () -> !bob.getRoster().getPresence(ALICE).isAvailable()
				&& room.getOccupantPresence(aliceInRoom) == null);
		assertEquals("invisible", UcTestSupport.server().lastPresence("10001"));
		String body = "隐身也能聊 " + System.nanoTime();
		Message m = new Message(ALICE, Message.Type.chat);
		m.setBody(body);
		bob.sendPacket(m);
		UcTestSupport.waitFor("message while invisible", () -> {
			List<MessageInfo> got = UcPacketManager.getInstance().getFriendMessageList("10002@uc.galvevio.com.cn");
			return got != null && got.get(got.size() - 1).message.getBody().equals(body);
		});

		// Back on a tab puts the app behind and shows the ongoing notification with my status.
		main.getTabHost().setCurrentTabByTag("tab3");
		Activity recent = main.getLocalActivityManager().getActivity("tab3");
		recent.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		View ongoing = n.contentView.apply(main, null);
		assertEquals("隐身", ((TextView) ongoing.findViewById(R.id.textView_OnGoing_Status)).getText().toString());
	}

	/** Opens a screen the friend tab's menu item starts through MainTab. */
	private static <T extends Activity> T fromFriendMenu(MainTab main, int item, Class<T> screen) {
		main.getTabHost().setCurrentTabByTag("tab1");
		main.getLocalActivityManager().getActivity("tab1").onOptionsItemSelected(new RoboMenuItem(item));
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void okWithoutTapKeepsMyStatus() throws Exception {
		MainTab main = UcTestSupport.login("alice", "alice123");
		MySettingActivity settings = fromFriendMenu(main, R.id.friend_Setting, MySettingActivity.class);
		assertEquals("在线", text(settings, R.id.textView_MySettings_Status));
		chooseStatus(settings, settings.findViewById(R.id.View_MySettings_MyStatus), 2);
		UcTestSupport.waitFor("busy", () -> "available/dnd".equals(UcTestSupport.server().lastPresence("10001")));
		backTo(settings);
		assertEquals("忙碌", text(settings, R.id.textView_MySettings_Status));

		chooseStatus(settings, settings.findViewById(R.id.View_MySettings_MyStatus), -1);
		Thread.sleep(300);
		assertEquals(Presence.Mode.dnd, UcClient.getInstance().getMyPresence().getMode());
		assertEquals("available/dnd", UcTestSupport.server().lastPresence("10001"));
	}

	@Test
	public void mySettingsShowMeAndKeepTheToggles() throws Exception {
		XMPPConnection bob = bob();
		MultiUserChat room = new MultiUserChat(bob, ROOM);
		room.join("bob", new Presence(Presence.Type.available));
		MainTab main = UcTestSupport.login("alice", "alice123");
		UcTestSupport.waitFor("alice in the room", () -> room.getOccupantPresence(ROOM + "/10001android") != null);
		UcTestSupport.waitFor("my avatar", () -> main.<ImageView>findViewById(R.id.imageView_MyAvater)
				.getDrawable() instanceof BitmapDrawable);
		MySettingActivity settings = fromFriendMenu(main, R.id.friend_Setting, MySettingActivity.class);
		assertEquals("小艾", text(settings, R.id.textView_MySettings_Nick));
		assertEquals("今天心情不错", text(settings, R.id.textView_MySettings_Mood));
		assertEquals("在线", text(settings, R.id.textView_MySettings_Status));
		assertTrue(settings.<ImageView>findViewById(R.id.imageView_MySettings_Avater).getDrawable() instanceof BitmapDrawable);

		int[] rows = { R.id.View_MySettings_ShareLocation, R.id.View_MySettings_Music, R.id.View_MySettings_Vibrator,
				R.id.View_MySettings_AcceptGroupMsg };
		int[] boxes = { R.id.checkBox_MySettings_ShareLocation, R.id.checkBox_MySettings_Music,
				R.id.checkBox_MySettings_Vibrator, R.id.checkBox_MySettings_AcceptGroupMsg };
		boolean[] before = new boolean[4];
		for (int i = 0; i < 4; i++) {
			before[i] = settings.<CheckBox>findViewById(boxes[i]).isChecked();
			settings.findViewById(rows[i]).performClick();
		}
		assertArrayEqualsNot(before, settings, boxes);
		SharedPreferences prefs = settings.getSharedPreferences("LOGIN_INFOS", 0);
		assertEquals(!before[0], prefs.getBoolean("ShareLocation", false));
		assertEquals(before[1], prefs.getBoolean("Mutely", false));
		assertEquals(!before[2], prefs.getBoolean("OpenVibrator", false));
		assertEquals(!before[3], prefs.getBoolean("AcceptGroupMsg", true));
		// A new settings screen shows the saved values.
		assertArrayEqualsNot(before, Robolectric.buildActivity(MySettingActivity.class).setup().get(), boxes);

		// Obeyed: vibrate now on and group messages now refused (they were off and on before).
		assertTrue(!before[2] && before[3]);
		ShadowVibrator.reset();
		room.sendMessage("群消息 " + System.nanoTime());
		String body = "振动 " + System.nanoTime();
		Message m = new Message(ALICE, Message.Type.chat);
		m.setBody(body);
		bob.sendPacket(m);
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		UcTestSupport.waitFor("vibration", () -> shadowOf(vibrator).getPattern() != null);
		assertArrayEquals(new long[] { 0, 200, 200, 200 }, shadowOf(vibrator).getPattern());
		assertNull(UcPacketManager.getInstance().getGroupMessageList(ROOM));
	}

	private static void assertArrayEqualsNot(boolean[] before, Activity settings, int[] boxes) {
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(!before[i], settings.<CheckBox>findViewById(boxes[i]).isChecked());
		}
	}

	/** The text each row of the recent list shows: its day label or the contact's name. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean label = row.findViewById(R.id.spec_type_layout).getVisibility() == View.VISIBLE;
			rows.add(((TextView) row.findViewById(label ? R.id.spec_type_name : R.id.textView_Recent_Nick)).getText()
					.toString());
		}
		return rows;
	}

	private static Intent tapRow(Activity recent, ListView list, int row) {
		list.performItemClick(null, row, row);
		return shadowOf(recent).getNextStartedActivity();
	}

	@Test
	public void recentContactsByDayOpenAndClear() throws Exception {
		// Chats of earlier days, kept by the app in its recent table.
		long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
		RecentMsgDB db = new RecentMsgDB(RuntimeEnvironment.getApplication()).openWritableDB();
		db.insert(ROOM.replace("880001", "880009"), "" + (now - 9 * day)); // a group I have left: not shown
		db.insert(ROOM, "" + (now - 5 * day));
		db.insert("10004@uc.galvevio.com.cn", "" + (now - 2 * day));
		db.insert("10003@uc.galvevio.com.cn", "" + (now - day));
		db.close();
		XMPPConnection bob = bob();
		MainTab main = UcTestSupport.login("alice", "alice123");
		UcTestSupport.waitFor("my groups", () -> UcGroup.getInstance().getGroupItemMap().containsKey(ROOM));
		Message m = new Message(ALICE, Message.Type.chat);
		m.setBody("今天的消息");
		bob.sendPacket(m);
		main.getTabHost().setCurrentTabByTag("tab3");
		Activity recent = main.getLocalActivityManager().getActivity("tab3");
		ListView list = recent.findViewById(android.R.id.list);
		UcTestSupport.waitFor("four days", () -> rows(list).size() == 8);
		assertEquals(Arrays.asList("今天", "阿波", "昨天", "卡罗", "前天", "大卫", "更早", "同事群"), rows(list));

		Intent chat = tapRow(recent, list, 1);
		assertEquals(FriendChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("10002@uc.galvevio.com.cn", chat.getStringExtra("user"));
		Intent group = tapRow(recent, list, 7);
		assertEquals(GroupChatActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("880001", group.getStringExtra("groupid"));
		assertEquals("周五下午三点开会", group.getStringExtra("notice"));

		recent.onOptionsItemSelected(new RoboMenuItem(R.id.recent_clear));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		m.setBody("清空之后");
		bob.sendPacket(m);
		UcTestSupport.waitFor("bob again", () -> rows(list).equals(Arrays.asList("今天", "阿波")));
		assertEquals("10002@uc.galvevio.com.cn", tapRow(recent, list, 1).getStringExtra("user"));

		recent.onOptionsItemSelected(new RoboMenuItem(R.id.recent_Setting));
		assertEquals(MySettingActivity.class.getName(),
				shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		recent.onOptionsItemSelected(new RoboMenuItem(R.id.recent_About));
		assertEquals(AboutActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateCheckOffersNewerVersionAndSaysWhenNone() throws Exception {
		MainTab main = UcTestSupport.login("alice", "alice123");
		// The friend tab checks by itself: the stand-in offers 1.0.0.120 to this 1.0.0.100.
		UcTestSupport.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本，是否现在更新？",
				((TextView) offer.findViewById(R.id.textView_TextCustomDialogMessage)).getText().toString());

		// Asked from the menu by an installed 1.0.0.120: nothing newer.
		PackageInfo installed = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName());
		installed.versionName = "1.0.0.120";
		Activity friend = main.getLocalActivityManager().getActivity("tab1");
		friend.onOptionsItemSelected(new RoboMenuItem(R.id.friend_Update));
		UcTestSupport.waitFor("none toast", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		installed.versionName = "1.0.0.100";

		offer.findViewById(R.id.bt_ok_TextCustomDialog).performClick();
		Intent browser = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://m.update.example/download/uc_1.0.0.120.apk", browser.getDataString());
	}

	@Test
	public void aboutShowsVersionAndTexts() throws Exception {
		MainTab main = UcTestSupport.login("alice", "alice123");
		AboutActivity about = fromFriendMenu(main, R.id.friend_About, AboutActivity.class);
		assertEquals("关于", text(about, R.id.textView_Title));
		assertEquals("UC聊天 1.0.0.100(Android)", text(about, R.id.textView_About_Name));
		String content = text(about, R.id.textView_About_Content1);
		assertTrue(content.contains("版权所有 保留一切权利") && content.contains("Copyright (C) All Rights Reserved."));
		about.findViewById(R.id.imageView_About_Back).performClick();
		assertTrue(about.isFinishing());
	}
}
