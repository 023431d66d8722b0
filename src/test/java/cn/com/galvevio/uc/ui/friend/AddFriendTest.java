package cn.com.galvevio.uc.ui.friend;

import static cn.com.galvevio.uc.UcTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.MainTab;
import cn.com.galvevio.uc.ui.SystemMsgActivity;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.Set;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Adding a friend (search, check code, add, view info) and friend requests. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {
	private static final String ALICE = "10001@uc.galvevio.com.cn", BOB = "10002@uc.galvevio.com.cn",
			ERIN = "10005@uc.galvevio.com.cn";

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	private static <T extends Activity> T open(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The friend tab's menu → 添加好友. */
	private static AddFriendActivity openAddFriend(MainTab main) {
		UcTestSupport.friendTab(main).onOptionsItemSelected(new RoboMenuItem(R.id.friend_Add));
		return open(main, AddFriendActivity.class);
	}

	/** Presses a search button and waits until the search's progress dialog is gone. */
	private static SeekResultActivity seek(AddFriendActivity add, int button) throws Exception {
		add.findViewById(button).performClick();
		SeekResultActivity seek = open(add, SeekResultActivity.class);
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("the search", () -> !progress.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		return seek;
	}

	private static View row(SeekResultActivity seek, int p) {
		ListView l = seek.getListView();
		return l.getAdapter().getView(p, null, l);
	}

	/** Taps a result row, then 查看详细资料 or 添加好友 in its dialog. */
	private static void choose(SeekResultActivity seek, int p, int item) {
		ListView l = seek.getListView();
		l.performItemClick(row(seek, p), p, p);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/** A subscription presence from a plain client. */
	private static void send(XMPPConnection c, Presence.Type type, String to) {
		Presence p = new Presence(type);
		p.setTo(to);
		c.sendPacket(p);
	}

	/** Waits for the friend tab's badge to show n, taps it and opens the screen it starts. */
	private static <T extends Activity> T tapBadge(MainTab main, final String n, Class<T> c) throws Exception {
		final FriendActivity f = UcTestSupport.friendTab(main);
		waitFor("badge " + n, () -> n.equals(text(f.getWindow().getDecorView(), R.id.textView_FriendMsgTip_Number)));
		f.findViewById(R.id.imageView_FriendMsgTip).performClick();
		return open(main, c);
	}

	/** Taps an answer on AddRequestActivity, as late as a user would: UcClient drops a presence sent within 0.5 s of the last. */
	private static void answer(AddRequestActivity request, int id) throws Exception {
		Thread.sleep(600);
		request.findViewById(id).performClick();
		assertTrue(request.isFinishing());
	}

	/** Types a check code into its dialog, presses Send and waits for the search. */
	private static void typeCode(Dialog validate, String code) throws Exception {
		((EditText) validate.findViewById(R.id.editText_ValidateDialog_ValidateCode)).setText(code);
		validate.findViewById(R.id.bt_ValidateDialog_ok).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("the search", () -> !progress.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Undoes the roster changes: the app's user and each plain client drop each other. */
	private static void forget(Activity app, String me, XMPPConnection... others) throws Exception {
		for (XMPPConnection c : others) {
			UcClient.getInstance().deleteFriend(app, StringUtils.parseBareAddress(c.getUser()));
			RosterEntry e = c.getRoster().getEntry(me);
			if (e != null) {
				c.getRoster().removeEntry(e);
			}
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The input checks, a search by nick and by uid, add (already a friend / new) and view info. */
	@Test
	public void addFriendSearchesByUidAndNickAddsAndShowsInfo() throws Exception {
		XMPPConnection erin = UcTestSupport.plainClient("erin", "erin123");
		erin.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		PacketCollector toErin = erin.createPacketCollector(new PacketTypeFilter(Presence.class));
		MainTab main = UcTestSupport.login("alice", "alice123");
		AddFriendActivity add = openAddFriend(main);

		add.findViewById(R.id.button_SeekByUID).performClick();
		assertEquals(add.getString(R.string.uid_can_not_be_null), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.editText_InputAccount)).setText(" 1000 ");
		add.findViewById(R.id.button_SeekByUID).performClick();
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(add.getString(R.string.input_error), text(error.getWindow().getDecorView(), R.id.textView_TextCustomDialogTitle));
		assertNull(shadowOf(add).getNextStartedActivity());

		add.findViewById(R.id.textView_AddFriendByNick).performClick();
		((EditText) add.findViewById(R.id.editText_InputNick)).setText("  ");
		add.findViewById(R.id.button_SeekByNick).performClick();
		assertEquals(add.getString(R.string.nick_can_not_be_null), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.editText_InputNick)).setText("波");
		SeekResultActivity byNick = seek(add, R.id.button_SeekByNick);
		assertEquals(1, byNick.getListView().getAdapter().getCount());
		assertEquals("阿波", text(row(byNick, 0), R.id.textView_Seek_Nick));
		choose(byNick, 0, R.id.textView_AddFriendDialog_Add);
		assertEquals(add.getString(R.string.info_in_your_roster_already), ShadowToast.getTextOfLatestToast());
		choose(byNick, 0, R.id.textView_AddFriendDialog_View_Info);
		FriendDetailsActivity details = open(byNick, FriendDetailsActivity.class);
		final LinearLayout rows = details.findViewById(R.id.LinearLayout_GroupDetails);
		waitFor("the details", () -> rows.getChildCount() > 2);
		assertEquals("10002", text(rows.getChildAt(0), R.id.textView_GroupDetails_Value));
		assertEquals("阿波", text(rows.getChildAt(2), R.id.textView_GroupDetails_Value));

		add.findViewById(R.id.textView_AddFriendByUid).performClick();
		((EditText) add.findViewById(R.id.editText_InputAccount)).setText("10005");
		SeekResultActivity byUid = seek(add, R.id.button_SeekByUID);
		View erinRow = row(byUid, 0);
		assertEquals("10005", text(erinRow, R.id.textView_Seek_Uid));
		ImageView avatar = erinRow.findViewById(R.id.imageView_Seek_Avater);
		assertEquals(R.drawable.uc_avatar_online, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		try {
			choose(byUid, 0, R.id.textView_AddFriendDialog_Add);
			assertEquals(add.getString(R.string.add_friend_send_success), ShadowToast.getTextOfLatestToast());
			Presence request = (Presence) toErin.nextResult(5000);
			assertEquals(Presence.Type.subscribe, request.getType());
			assertTrue(UcTestSupport.server().roster("10001").get(ERIN).contains("ask=\"subscribe\""));
		} finally {
			forget(main, ALICE, erin);
		}
	}

	/** After the free searches the server asks for a check code: a wrong one asks again. */
	@Test
	public void searchAsksForCheckCodeAndOnlyTheRightCodeLetsItThrough() throws Exception {
		MainTab main = UcTestSupport.login("bob", "bob123");
		AddFriendActivity add = openAddFriend(main);
		((EditText) add.findViewById(R.id.editText_InputAccount)).setText("10003");
		SeekResultActivity seek = seek(add, R.id.button_SeekByUID);
		for (int i = 0; i < 4 && seek.getListAdapter() != null; i++) {
			seek = seek(add, R.id.button_SeekByUID);
		}
		assertNull(seek.getListAdapter());
		Dialog validate = ShadowDialog.getLatestDialog();
		assertTrue(validate.isShowing());
		ImageView image = validate.findViewById(R.id.imageView_ValidateDialog_ValidateCode);
		assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		String code = UcTestSupport.server().checkCode("10002");
		typeCode(validate, "0" + code);
		assertTrue(validate.isShowing());
		assertNull(seek.getListAdapter());
		typeCode(validate, code);
		assertEquals("卡罗", text(row(seek, 0), R.id.textView_Seek_Nick));
	}

	/** Erin asks, I agree and add her; her answer shows as a system message; both rosters list each other. */
	@Test
	public void friendRequestAgreeAndAddThenAnswerShows() throws Exception {
		XMPPConnection erin = UcTestSupport.plainClient("erin", "erin123");
		erin.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		PacketCollector toErin = erin.createPacketCollector(new PacketTypeFilter(Presence.class));
		MainTab main = UcTestSupport.login("alice", "alice123");
		try {
			send(erin, Presence.Type.subscribe, ALICE);
			AddRequestActivity request = tapBadge(main, "1", AddRequestActivity.class);
			assertEquals("系统消息:(10005)请求添加您为好友", text(request.getWindow().getDecorView(), R.id.textView_AddRequest_Info));
			answer(request, R.id.textView_AddRequest_AgreeAndAdd);
			assertEquals(Presence.Type.subscribed, ((Presence) toErin.nextResult(5000)).getType());
			Presence ask;
			do {
				ask = (Presence) toErin.nextResult(5000);
			} while (ask.getType() != Presence.Type.subscribe);

			send(erin, Presence.Type.subscribed, ALICE);
			SystemMsgActivity answer = tapBadge(main, "1", SystemMsgActivity.class);
			assertEquals("系统消息:(10005)同意了您的好友请求", text(answer.getWindow().getDecorView(), R.id.textView_SysMsg_Info));
			waitFor("both rosters", () -> UcTestSupport.server().roster("10001").get(ERIN).contains("\"both\"")
					&& UcTestSupport.server().roster("10005").get(ALICE).contains("\"both\""));
		} finally {
			forget(main, ALICE, erin);
		}
	}

	/** In the background, requests from two accounts are both kept and answered one by one. */
	@Test
	public void twoPendingRequestsAreBothKept() throws Exception {
		XMPPConnection carol = UcTestSupport.plainClient("carol", "carol123"), erin = UcTestSupport.plainClient("erin", "erin123");
		PacketCollector toCarol = carol.createPacketCollector(new PacketTypeFilter(Presence.class));
		PacketCollector toErin = erin.createPacketCollector(new PacketTypeFilter(Presence.class));
		MainTab main = UcTestSupport.login("bob", "bob123");
		FriendActivity f = UcTestSupport.friendTab(main);
		try {
			// Back on the focused friend tab sends the app to the background.
			ShadowViewRootImpl root = Shadow.extract(main.getWindow().getDecorView().getViewRootImpl());
			root.callWindowFocusChanged(true);
			shadowOf(Looper.getMainLooper()).idle();
			f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			send(carol, Presence.Type.subscribe, BOB);
			send(erin, Presence.Type.subscribe, BOB);
			waitFor("two requests", () -> shadowOf(nm).getNotification(UiUtils.SystemMsg_NOTIFICATION) != null
					&& ("2" + main.getString(R.string.unread_system_msg)).equals(shadowOf(nm)
							.getNotification(UiUtils.SystemMsg_NOTIFICATION).extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
			Notification n = shadowOf(nm).getNotification(UiUtils.SystemMsg_NOTIFICATION);
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			AddRequestActivity first = Robolectric.buildActivity(AddRequestActivity.class, i).setup().get();
			String firstUid = i.getStringExtra("uid");
			answer(first, R.id.textView_AddRequest_Refuse);
			PacketCollector refused = firstUid.equals("10003") ? toCarol : toErin;
			PacketCollector agreed = firstUid.equals("10003") ? toErin : toCarol;
			assertEquals(Presence.Type.unsubscribed, ((Presence) refused.nextResult(5000)).getType());

			f.onResume(); // back in the app
			AddRequestActivity second = tapBadge(main, "1", AddRequestActivity.class);
			String secondUid = second.getIntent().getStringExtra("uid");
			assertEquals(Set.of("10003", "10005"), Set.of(firstUid, secondUid));
			answer(second, R.id.textView_AddRequest_Agree);
			assertEquals(Presence.Type.subscribed, ((Presence) agreed.nextResult(5000)).getType());
		} finally {
			UiUtils.cancelUcNotification(main);
			forget(main, BOB, carol, erin);
		}
	}
}
