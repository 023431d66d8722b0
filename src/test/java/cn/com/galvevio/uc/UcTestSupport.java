package cn.com.galvevio.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.LoginActivity;
import cn.com.galvevio.uc.ui.LogingActivity;
import cn.com.galvevio.uc.ui.MainTab;
import cn.com.galvevio.uc.ui.group.GroupActivity;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** Drives the app as a user would, against the stand-in server. */
public final class UcTestSupport {

	private UcTestSupport() {
	}

	public static StandInServer server() {
		return StandInServer.start();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Boolean ok = condition.call();
			if (ok != null && ok) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Fills the login form, presses Login and waits for LogingActivity's result or next screen. */
	public static ActivityController<LogingActivity> pressLogin(Activity login, String id, String password)
			throws Exception {
		phone();
		((EditText) login.findViewById(R.id.editText_UserName)).setText(id);
		((EditText) login.findViewById(R.id.editText_Password)).setText(password);
		login.findViewById(R.id.button_Login).performClick();
		Intent loging = shadowOf(login).getNextStartedActivity();
		assertEquals(LogingActivity.class.getName(), loging.getComponent().getClassName());
		final ActivityController<LogingActivity> c = Robolectric.buildActivity(LogingActivity.class, loging).setup();
		waitFor("login to end", () -> c.get().isFinishing());
		return c;
	}

	/** Logs in from the login form and opens MainTab as LogingActivity asks. */
	public static MainTab login(String id, String password) throws Exception {
		server();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ActivityController<LogingActivity> loging = pressLogin(login, id, password);
		Intent main = shadowOf(loging.get()).getNextStartedActivity();
		assertEquals(MainTab.class.getName(), main.getComponent().getClassName());
		return Robolectric.buildActivity(MainTab.class, main).setup().get();
	}

	public static void logout() {
		UcClient.getInstance().logout(null, false);
	}

	/** A second account as a plain Smack client, present so that it gets its messages. */
	public static XMPPConnection plainClient(String login, String password) throws Exception {
		server();
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "uc.galvevio.com.cn");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(login, password, "test");
		c.sendPacket(new Presence(Presence.Type.available));
		return c;
	}

	/**
	 * The phone the app expects: a connected Wi-Fi, a mounted SD card (avatars) and its message sound
	 * playable.
	 */
	private static void phone() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Opens MainTab's group tab and waits until it lists that many groups. */
	public static GroupActivity groupTab(MainTab main, final int groups) throws Exception {
		main.getTabHost().setCurrentTabByTag("tab2");
		final GroupActivity tab = (GroupActivity) main.getLocalActivityManager().getActivity("tab2");
		waitFor(groups + " group rows", () -> tab.getListAdapter() != null && tab.getListAdapter().getCount() == groups);
		return tab;
	}

	/** A plain client enters a group's room as nick (the MUC join presence), with that mode. */
	public static void joinRoom(XMPPConnection c, String groupid, String nick, Presence.Mode mode) {
		Presence join = new Presence(Presence.Type.available, null, 0, mode);
		join.setTo(groupid + "@group.uc.galvevio.com.cn/" + nick);
		join.addExtension(new MUCInitialPresence());
		c.sendPacket(join);
	}
}
