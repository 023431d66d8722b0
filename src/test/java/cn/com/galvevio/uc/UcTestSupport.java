/*
 * Test helpers that drive the real app screens through Robolectric against StandInServer, plus
 * plain Smack clients for other accounts. Each screen is built from the intent the previous screen
 * started, so the helpers assert which activity comes next before building it. waitFor is the
 * common way to let network threads and main-looper callbacks finish. Plain clients go into a
 * static list that only logout empties, so tests call logout in teardown.
 */
package cn.com.galvevio.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.client.AvaterInfo;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.LoginActivity;
import cn.com.galvevio.uc.ui.LogingActivity;
import cn.com.galvevio.uc.ui.MainTab;
import cn.com.galvevio.uc.ui.friend.FriendActivity;
import cn.com.galvevio.uc.ui.friend.FriendChatActivity;
import cn.com.galvevio.uc.ui.group.GroupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Drives the app as a user would, against the stand-in server. */
public final class UcTestSupport {

	private static final List<XMPPConnection> plainClients = new ArrayList<XMPPConnection>();

	private UcTestSupport() {
	}

	public static StandInServer server() {
		return StandInServer.start();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, checked before each pass, so the condition is tried at
		// once and then about every 50 ms.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Running the main looper first delivers UI work posted from connection threads, so
			// the condition sees what a user would see.
			shadowOf(Looper.getMainLooper()).idle();
			Boolean ok = condition.call();
			// A null answer counts as not yet.
			if (ok != null && ok) {
				return;
			}
			Thread.sleep(50);
		}
		// fail throws AssertionError, which ends the test with the label in its message.
		fail("timed out waiting for " + what);
	}

	/** Fills the login form, presses Login and waits for LogingActivity's result or next screen. */
	public static ActivityController<LogingActivity> pressLogin(Activity login, String id, String password)
			throws Exception {
		((EditText) login.findViewById(R.id.editText_UserName)).setText(id);
		((EditText) login.findViewById(R.id.editText_Password)).setText(password);
		login.findViewById(R.id.button_Login).performClick();
		// Consumes the intent that the login click started; the assertion checks that the form
		// hands off to LogingActivity.
		Intent loging = shadowOf(login).getNextStartedActivity();
		assertEquals(LogingActivity.class.getName(), loging.getComponent().getClassName());
		// setup runs create, start and resume, which begins the login. Finishing shows that
		// LogingActivity has either set a result or started the next screen.
		final ActivityController<LogingActivity> c = Robolectric.buildActivity(LogingActivity.class, loging).setup();
		waitFor("login to end", () -> c.get().isFinishing());
		return c;
	}

	/** Logs in from the login form and opens MainTab as LogingActivity asks. */
	public static MainTab login(String id, String password) throws Exception {
		// Called first so the server is running before the form connects.
		server();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ActivityController<LogingActivity> loging = pressLogin(login, id, password);
		// After a failed login LogingActivity starts nothing, so main is null and the next line
		// throws. The failure tests call pressLogin instead.
		Intent main = shadowOf(loging.get()).getNextStartedActivity();
		assertEquals(MainTab.class.getName(), main.getComponent().getClassName());
		return Robolectric.buildActivity(MainTab.class, main).setup().get();
	}

	/** Logs the app out and closes every plain client a test opened. */
	public static void logout() {
		UcClient.getInstance().logout(RuntimeEnvironment.getApplication(), false);
		for (XMPPConnection c : plainClients) {
			c.disconnect();
		}
		plainClients.clear();
	}

	/** A second account as a plain Smack client, present so that it gets its messages. */
	public static XMPPConnection plainClient(String login, String password) throws Exception {
		server();
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "uc.galvevio.com.cn");
		// Connects without TLS on the standard client port of the local host, using the app's
		// server domain.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		// Logging in here on an account the app is also using makes the server end the app's
		// session, as the conflict test in LoginFlowTest relies on.
		c.login(login, password, "test");
		c.sendPacket(new Presence(Presence.Type.available));
		// Registered here so that logout disconnects it.
		plainClients.add(c);
		return c;
	}

	/** Whether the view shows the cached picture of the avatar at url, in colour when online, else grey. */
	public static boolean showsAvatar(ImageView iv, String url, boolean online) {
		// The identity check (==) means the view must hold the exact bitmap instance
		// UcAvaterManager caches, in its online or offline variant, not just an equal picture.
		AvaterInfo avatar = UcAvaterManager.getInstance().getBitmapOfRosterAvater(iv.getContext(), url);
		return avatar != null && iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap() == (online ? avatar.bm_Online : avatar.bm_Offline);
	}

	/** Shows MainTab's friend tab (FriendActivity). */
	public static FriendActivity friendTab(MainTab main) {
		// "tab1" is the friend tab's tag in MainTab's TabHost.
		main.getTabHost().setCurrentTabByTag("tab1");
		return (FriendActivity) main.getLocalActivityManager().getActivity("tab1");
	}

	/** The friend list's row (a friend or a group) that shows this name, with every group opened, or null. */
	public static View friendRow(FriendActivity friends, String name) {
		ExpandableListView list = friends.getExpandableListView();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			// Expanding every group makes friend rows children of the list, not just group
			// headers.
			list.expandGroup(g);
		}
		// A ListView creates child views only during layout, so the list is measured and laid out
		// at 480 x 4000 pixels. Rows below that height are never found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row matches on either a friend's nick text or a group's name text.
			for (int id : new int[] { R.id.textView_Item_Nick, R.id.textView_GroupName }) {
				TextView shown = list.getChildAt(i).findViewById(id);
				if (shown != null && shown.getText().toString().equals(name)) {
					return list.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** Taps the friend's row and opens the chat the tap starts. */
	public static FriendChatActivity openChat(FriendActivity friends, String name) {
		View row = friendRow(friends, name);
		ExpandableListView list = friends.getExpandableListView();
		// getPositionForView gives the row's flat position, which performItemClick passes on to
		// the list's click listener.
		list.performItemClick(row, list.getPositionForView(row), 0);
		// The chat intent is read through the application's shadow, not from a particular
		// activity.
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FriendChatActivity.class.getName(), chat.getComponent().getClassName());
		return Robolectric.buildActivity(FriendChatActivity.class, chat).setup().get();
	}

	/** Opens MainTab's group tab and waits until it lists that many groups. */
	public static GroupActivity groupTab(MainTab main, final int groups) throws Exception {
		main.getTabHost().setCurrentTabByTag("tab2");
		final GroupActivity tab = (GroupActivity) main.getLocalActivityManager().getActivity("tab2");
		// Waits for an exact count, so both a missing adapter and a partly filled list keep it
		// waiting.
		waitFor(groups + " group rows", () -> tab.getListAdapter() != null && tab.getListAdapter().getCount() == groups);
		return tab;
	}

	/** A plain client enters a group's room as nick (the MUC join presence), with that mode. */
	public static void joinRoom(XMPPConnection c, String groupid, String nick, Presence.Mode mode) {
		// Status null and priority 0; mode sets how the member is shown in the room.
		Presence join = new Presence(Presence.Type.available, null, 0, mode);
		// The room JID is the group id at the group domain, with the nick as its resource.
		join.setTo(groupid + "@group.uc.galvevio.com.cn/" + nick);
		// MUCInitialPresence marks the presence as a room join rather than a plain presence
		// update.
		join.addExtension(new MUCInitialPresence());
		c.sendPacket(join);
	}
}
