/*
 * Exercises one-to-one chat: sending text, faces and photos; receiving while the app is in the
 * background or offline; paged chat history and clearing it; and dropping incoming messages that
 * hold words from the downloaded sensitive-word list. alice uses the app, while bob is a plain
 * XMPP connection that sends chat messages straight to her JID and can collect what she sends.
 * Background work such as word-list and image downloads, notifications and offline delivery is
 * awaited with waitFor. The main looper is idled wherever a handler post must run first.
 */
package cn.com.galvevio.uc.ui.friend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.client.PicInfo;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPictureManager;
import cn.com.galvevio.uc.db.MsgItem;
import cn.com.galvevio.uc.ext.SensitiveWords;
import cn.com.galvevio.uc.ui.ChatHistoryActivity;
import cn.com.galvevio.uc.ui.MainTab;
import cn.com.galvevio.uc.ui.MySettingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.XHTMLExtension;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

/** Chat, chat history, sensitive words on incoming messages. */
@RunWith(RobolectricTestRunner.class)
public class FriendChatTest {

	/**
	 * alice's full JID, the target of every message bob sends in this file.
	 */
	private static final String ALICE = "10001@uc.galvevio.com.cn";

	private XMPPConnection bob;

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	/**
	 * setText replaces whatever is already in the input, so each call sends exactly text.
	 */
	private static void send(FriendChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.editText_Input)).setText(text);
		chat.findViewById(R.id.button_Send).performClick();
	}

	private void bobSays(String body) {
		Message m = new Message(ALICE, Message.Type.chat);
		m.setBody(body);
		bob.sendPacket(m);
	}

	/** The message text view of a chat row, as the list shows it. */
	private static TextView body(ListView list, int i) {
		// Builds the row fresh from the adapter. Incoming rows have the left-aligned view and
		// outgoing rows the right-aligned one, so whichever exists is the body. Building the row
		// is also what starts an image download the row needs, and the photo test relies on this.
		View row = list.getAdapter().getView(i, null, list);
		TextView left = row.findViewById(R.id.TextViewMsgAlignLeft);
		return left != null ? left : (TextView) row.findViewById(R.id.TextViewMsgAlignRight);
	}

	private static List<String> bodies(ListView list) {
		List<String> bodies = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Reads the stored MsgItem bodies instead of the rendered text. They are trimmed
			// because sent bodies end in a space, as in "你好\t\t:) ".
			bodies.add(((MsgItem) list.getAdapter().getItem(i)).getBody().trim());
		}
		return bodies;
	}

	private static int rows(ListView list) {
		// Zero until an adapter is set.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	@Test
	public void chatSendsAndReceivesTextFacesAndPhotos() throws Exception {
		bob = UcTestSupport.plainClient("bob", "bob123");
		// The collector is created before alice logs in, so none of her messages to bob can be
		// missed.
		PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		FriendActivity friends = UcTestSupport.friendTab(UcTestSupport.login("alice", "alice123"));
		// Refusing 赌博 shows the word list has loaded, so the later refusal comes from the list.
		UcTestSupport.waitFor("the sensitive words", () -> !SensitiveWords.canSend("赌博", false));
		final FriendChatActivity chat = UcTestSupport.openChat(friends, "阿波");
		assertEquals("阿波", ((TextView) chat.findViewById(R.id.textView_Nick_Chat)).getText().toString());

		// An empty input only shows a toast. A sensitive word shows its own toast, and neither is
		// sent.
		send(chat, "");
		assertEquals(chat.getString(R.string.info_EmptyMessage), ShadowToast.getTextOfLatestToast());
		send(chat, "赌博");
		assertEquals(chat.getString(R.string.sensitive_word_prompt), ShadowToast.getTextOfLatestToast());
		// The face code [:)] goes out as two tabs plus :) and a trailing space. The first PicInfo
		// in the XHTML extension records type 1, value :) and positions 4 and 8.
		send(chat, "你好[:)]");
		Message got = (Message) toBob.nextResult(5000);
		assertEquals("你好\t\t:) ", got.getBody());
		PicInfo face = ((XHTMLExtension) got.getExtension("html", "http://jabber.org/protocol/xhtml-im")).getPicInfos().get(0);
		assertEquals(Arrays.asList("1", ":)", 4, 8), Arrays.asList(face.getType(), face.getValue(), face.getStart(), face.getEnd()));

		// An incoming \t\t/tx after 收到 is drawn as one ImageSpan.
		bobSays("收到\t\t/tx");
		// The photo's plain body holds only the caption. The XHTML img of type 2 names the file
		// photo01.png.
		Message photo = new Message(ALICE, Message.Type.chat);
		photo.setBody("照片 ");
		XHTMLExtension html = new XHTMLExtension();
		html.addBody("<body xmlns=\"http://www.w3.org/1999/xhtml\">照片<img type=\"2\" start=\"4\" end=\"5\" src=\"photo01.png\"/></body>");
		photo.addExtension(html);
		bob.sendPacket(photo);
		final ListView list = chat.getListView();
		// Three rows: alice's sent message and bob's two.
		UcTestSupport.waitFor("bob's two messages", () -> rows(list) == 3);
		Spanned faced = (Spanned) body(list, 1).getText();
		assertEquals("收到", faced.toString().substring(0, 2));
		assertEquals(1, faced.getSpans(0, faced.length(), ImageSpan.class).length);

		// 图片: 从 faces.example 下载后点开; 服务停着时下载不成, 再画这一行时重下
		final File file = new File(UcPictureManager.getInstance().getPicBasePath(), "photo01.png");
		// With the image path down, drawing the row tries the download and is refused. The short
		// sleep lets that attempt end before the path comes back, and drawing the row again must
		// retry rather than remember the failure.
		UcTestSupport.server().down("/nd/img1uc/");
		body(list, 2);
		UcTestSupport.waitFor("the refused photo download", () -> UcTestSupport.server().refused("/nd/img1uc/") > 0);
		Thread.sleep(300);
		UcTestSupport.server().up("/nd/img1uc/");
		body(list, 2);
		UcTestSupport.waitFor("the photo download", () -> file.length() > 0);
		TextView photoView = body(list, 2);
		Spanned linked = (Spanned) photoView.getText();
		// Once downloaded, the image shows as the link text 图片 after the caption, and clicking it
		// starts ACTION_VIEW on the local file.
		assertEquals("照片图片", linked.toString().trim());
		linked.getSpans(0, linked.length(), ClickableSpan.class)[0].onClick(photoView);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file.getPath(), view.getData().getPath());

		// 重新打开: 记录来自数据库
		chat.findViewById(R.id.imageView_ChatBack).performClick();
		// The back icon finishes the chat. Reopening it fills the list from the database, in send
		// order.
		assertTrue(chat.isFinishing());
		ListView again = UcTestSupport.openChat(friends, "阿波").getListView();
		assertEquals(Arrays.asList("你好\t\t:)", "收到\t\t/tx", "照片"), bodies(again));
	}

	@Test
	public void messagesArriveWhileElsewhereAndOffline() throws Exception {
		// 小艾不在线 (UcTestSupport.logout 不带 context, 程序不断开连接)
		UcClient.getInstance().logout(RuntimeEnvironment.getApplication());
		// alice must be offline on the server so that bob's message is kept as an offline message.
		UcTestSupport.waitFor("alice offline", () -> !UcTestSupport.server().isOnline("10001"));
		bob = UcTestSupport.plainClient("bob", "bob123");
		// Rounded down to a whole second, so 1234567 ms becomes 1234000. This keeps a server stamp
		// taken in whole seconds from looking earlier than the send.
		long sent = System.currentTimeMillis() / 1000 * 1000;
		bobSays("离线留言");
		UcTestSupport.waitFor("the message kept", () -> UcTestSupport.server().offlineMessages("10001").contains("离线留言"));
		// The one-second pause puts loggingIn clearly after the server's stamp, so the check below
		// can tell the server time from the arrival time.
		Thread.sleep(1000);
		long loggingIn = System.currentTimeMillis();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer the app creates, so the test can check that the alert sound
		// plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		final MainTab main = UcTestSupport.login("alice", "alice123");
		final FriendActivity friends = UcTestSupport.friendTab(main);
		final TextView badge = main.findViewById(R.id.textView_MainTabTip_Number);
		// The offline message shows as an unread count of 1 on the main tab.
		UcTestSupport.waitFor("the offline message's badge", () -> "1".equals(badge.getText().toString()));

		friends.onOptionsItemSelected(new RoboMenuItem(R.id.friend_Setting));
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity mySettings = Robolectric.buildActivity(MySettingActivity.class, settings).setup().get();
		// Turns vibration on in settings. The next message must then vibrate with the pattern 0,
		// 200, 200, 200 and play a sound.
		mySettings.findViewById(R.id.View_MySettings_Vibrator).performClick();
		bobSays("在吗");
		UcTestSupport.waitFor("the badge of two", () -> "2".equals(badge.getText().toString()));
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 200, 200, 200 }, shadowOf(vibrator).getPattern());
		assertTrue(players.get(0).isPlaying());

		// 按返回键回到桌面后, 新消息进通知栏 (前台的窗口有焦点, 如在手机上)
		ShadowViewRootImpl root = Shadow.extract(main.getWindow().getDecorView().getViewRootImpl());
		// Gives the window focus, as a foreground window has on a device, before back is pressed.
		root.callWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Back sends the app to the home screen. The next message then goes into notification id
		// 1, titled with the total unread count, 3, and showing the sender's nick and text.
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		bobSays("你去哪了");
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		UcTestSupport.waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("3" + main.getString(R.string.unread_messages), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("阿波:你去哪了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// 点通知打开聊天: 三条都在, 离线那条带着服务器的时间
		Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
		// Starting the notification's saved intent opens the chat with all three messages in it.
		ListView list = Robolectric.buildActivity(FriendChatActivity.class, tapped).setup().get().getListView();
		// Resuming the friend tab counts as returning to the app. This hides the unread tip and
		// removes the notification.
		new Instrumentation().callActivityOnResume(friends); // 回到程序
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("离线留言", "在吗", "你去哪了"), bodies(list));
		// The offline message keeps the server's stamp. That stamp lies between the rounded send
		// time and the start of login, not at the time of arrival.
		long stamp = Long.parseLong(((MsgItem) list.getAdapter().getItem(0)).getStamp());
		assertTrue(stamp >= sent && stamp < loggingIn);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.RelativeLayout_MainTab_Tip).getVisibility());
		assertEquals(null, shadowOf(nm).getNotification(1));
	}

	@Test
	public void historyPagesByTenAndClears() throws Exception {
		bob = UcTestSupport.plainClient("bob", "bob123");
		FriendActivity friends = UcTestSupport.friendTab(UcTestSupport.login("alice", "alice123"));
		FriendChatActivity chat = UcTestSupport.openChat(friends, "阿波");
		// Twenty-three messages, numbered 1 to 23, are all stored locally.
		for (int i = 1; i <= 23; i++) {
			send(chat, "第" + i + "条");
		}
		chat.finish();
		chat = UcTestSupport.openChat(friends, "阿波");
		List<String> shown = bodies(chat.getListView());
		// A reopened chat loads only the newest 20 from the database, 第4条 to 第23条.
		assertEquals(20, shown.size());
		assertEquals("第4条", shown.get(0));
		assertEquals("第23条", shown.get(19));

		chat.findViewById(R.id.imageView_ChatRecords).performClick();
		Intent records = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ChatHistoryActivity history = Robolectric.buildActivity(ChatHistoryActivity.class, records).setup().get();
		TextView page = history.findViewById(R.id.textView_history_PageInfo);
		// History pages by ten from the newest page: 23 messages make 3 pages, and the last page
		// holds 21 to 23.
		assertEquals("3/3", page.getText().toString());
		assertEquals(Arrays.asList("第21条", "第22条", "第23条"), bodies(history.getListView()));
		history.findViewById(R.id.Button_history_PageUp).performClick();
		// Page 2 holds 第11条 to 第20条. On page 1 the page-up button is disabled.
		assertEquals("2/3", page.getText().toString());
		assertEquals("第11条", bodies(history.getListView()).get(0));
		assertEquals(10, bodies(history.getListView()).size());
		history.findViewById(R.id.Button_history_PageUp).performClick();
		assertEquals("1/3", page.getText().toString());
		assertFalse(history.findViewById(R.id.Button_history_PageUp).isEnabled());
		history.findViewById(R.id.Button_history_NextPage).performClick();
		assertEquals("2/3", page.getText().toString());

		// Clearing asks for confirmation. After OK and an idle, the history screen finishes.
		history.findViewById(R.id.imageView_History_Clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok_TextCustomDialog).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(history.isFinishing());
		// The old chat screen still sends. Rebuilding history from the same intent shows only this
		// new message, on page 1/1.
		send(chat, "清空以后");
		history = Robolectric.buildActivity(ChatHistoryActivity.class, records).setup().get();
		assertEquals("1/1", ((TextView) history.findViewById(R.id.textView_history_PageInfo)).getText().toString());
		assertEquals(Arrays.asList("清空以后"), bodies(history.getListView()));
	}

	@Test
	public void sensitiveWordsDownloadAndKeepIncomingOut() throws Exception {
		SensitiveWords.clear(); // 新装的程序还没有敏感词表
		// 词表服务停着时这次下载不算数，下次登录再下
		UcTestSupport.server().down("/fetch_keyword.php");
		// With the word-list path down, the first login's download is refused and the Time
		// preference stays 0. Because of that, the next login tries the download again.
		MainTab first = UcTestSupport.login("alice", "alice123");
		UcTestSupport.waitFor("the refused download", () -> UcTestSupport.server().refused("/fetch_keyword.php") > 0);
		// Lets the refused request finish before the preference is read.
		Thread.sleep(300);
		assertEquals(0, first.getSharedPreferences("SensitiveWords", 0).getLong("Time", 0));
		UcTestSupport.server().up("/fetch_keyword.php");
		UcTestSupport.logout();
		Thread.sleep(600);
		bob = UcTestSupport.plainClient("bob", "bob123");
		final FriendActivity friends = UcTestSupport.friendTab(UcTestSupport.login("alice", "alice123"));
		// After the second login the list downloads: a listed word is refused, the keyword file is
		// written and Time becomes nonzero.
		UcTestSupport.waitFor("the download", () -> !SensitiveWords.canSend("代开发票", false));
		assertTrue(new File(friends.getFilesDir(), "keyword").exists());
		assertTrue(friends.getSharedPreferences("SensitiveWords", 0).getLong("Time", 0) > 0);

		final ListView list = UcTestSupport.openChat(friends, "阿波").getListView();
		// Incoming messages holding listed words are dropped, so only 晚上见 reaches the list.
		bobSays("赌博");
		bobSays("代开发票");
		bobSays("晚上见");
		UcTestSupport.waitFor("bob's last message", () -> rows(list) > 0);
		// rows(list) > 0 only proves that one message arrived. The sleep and idle let all three be
		// handled before the check that the dropped ones never show.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("晚上见"), bodies(list));
	}
}
