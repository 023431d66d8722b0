/*
 * Drives account binding from MainTab's menus: binding and unbinding accounts through
 * BindActivity, and starting and stopping a gateway with the account screen's buttons. After each
 * step it checks the friend list and StandInServer's records. backTo imitates returning from a
 * child screen so that AccountSettingActivity reloads what it shows. Each toggle waits out the
 * client's presence limit before its click, and every test ends with logout.
 */
package cn.com.galvevio.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.client.RosterInfo;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.ext.ThirdImListener;
import cn.com.galvevio.uc.ext.ThirdImManager;
import cn.com.galvevio.uc.ui.adapter.FriendsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Bound accounts, bind and unbind, starting and stopping a gateway, its contacts in the friend list. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {

	@After
	public void tearDown() {
		// Drops the app session and the plain clients, so the next test logs in from scratch.
		UcTestSupport.logout();
	}

	/** MainTab → friend menu → settings → account settings, as a user gets there. */
	private static AccountSettingActivity openAccountSetting(MainTab main) {
		// The friend tab's menu handler is called directly with a fake item; the settings intent
		// it starts is read from MainTab's shadow.
		main.getLocalActivityManager().getActivity("tab1").onOptionsItemSelected(new RoboMenuItem(R.id.friend_Setting));
		Activity settings = Robolectric.buildActivity(MySettingActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.View_MySettings_AccountSetting).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(AccountSettingActivity.class, intent).setup().get();
	}

	private static BindActivity openBind(Activity account, int row) {
		// row is the id of the clickable view for one service; its click starts BindActivity,
		// which is built from that intent.
		account.findViewById(row).performClick();
		return Robolectric.buildActivity(BindActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void backTo(Activity a) {
		// An Activity keeps its Instrumentation in a private field. Pausing and then resuming
		// through it runs onResume again, as coming back from another screen would.
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
	}

	/** The friend list as shown: a section label (WEIBO, MSN, GTALK) or each contact's JID. */
	private static List<String> friendList(MainTab main) {
		// Reads the adapter's data rather than its views, so rows need not be laid out.
		FriendsAdapter adapter = (FriendsAdapter) ((ExpandableListActivity) main.getLocalActivityManager()
				.getActivity("tab1")).getExpandableListAdapter();
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			RosterInfo info = adapter.getGroup(g);
			// A divider group starts a service section; its type is added in upper case, for
			// example "WEIBO".
			if (info.isDivider()) {
				shown.add(info.getType().toString().toUpperCase());
			}
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				shown.add(adapter.getChild(g, c).getUser());
			}
		}
		return shown;
	}

	@Test
	public void bindEnableDisableAndUnbindGateways() throws Exception {
		// The server handle is kept so that bindings can be read directly on the server.
		StandInServer server = UcTestSupport.server();
		MainTab main = UcTestSupport.login("alice", "alice123");
		AccountSettingActivity account = openAccountSetting(main);
		// The account screen loads bindings in the background, and the weibo binding already
		// exists on the server for this account.
		UcTestSupport.waitFor("bound weibo", () -> "alice@sina.example".equals(
				text(account, R.id.textView_AccountSetting_Weibo_account)));
		// The button reads 启用 (enable) while the gateway is stopped. With msn unbound, its button
		// is hidden.
		assertEquals("启用", text(account, R.id.bt_accountt_setting_weibo));
		assertEquals(View.GONE, account.findViewById(R.id.bt_accountt_setting_msn).getVisibility());

		// Bind msn: empty fields only give a toast; the stand-in's msn account binds.
		BindActivity bind = openBind(account, R.id.View_AccountSetting_BindMSN);
		// A click while both fields are empty only shows the info_ID_Pw_null toast and leaves the
		// screen open.
		bind.findViewById(R.id.bt_BindIM_Bind).performClick();
		UcTestSupport.waitFor("empty toast", () -> bind.getString(R.string.info_ID_Pw_null).equals(ShadowToast.getTextOfLatestToast()));
		((EditText) bind.findViewById(R.id.editText_BindIM_Account)).setText("alice@hotmail.example");
		((EditText) bind.findViewById(R.id.editText_BindIM_Password)).setText("msn123");
		bind.findViewById(R.id.bt_BindIM_Bind).performClick();
		// The screen finishing marks the server's reply; the toast and StandInServer's record for
		// account 10001 confirm the bind.
		UcTestSupport.waitFor("bound msn", () -> bind.isFinishing());
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("alice@hotmail.example", server.boundAccount("10001", "msn"));
		// The account screen shows the new binding only after backTo.
		backTo(account);
		assertEquals("alice@hotmail.example", text(account, R.id.textView_AccountSetting_MSN_account));
		assertEquals("启用", text(account, R.id.bt_accountt_setting_msn));

		// Enable weibo: its contacts get a section of the friend list; disable: the section goes.
		assertFalse(friendList(main).contains("WEIBO"));
		Thread.sleep(600); // the client sends at most one presence each 0.5 s
		// Once enabled, the gateway's contacts appear in the friend list under a WEIBO divider.
		account.findViewById(R.id.bt_accountt_setting_weibo).performClick();
		UcTestSupport.waitFor("weibo section", () -> friendList(main).contains("lily@weibo.uc.galvevio.com.cn"));
		assertTrue(friendList(main).contains("WEIBO"));
		// The button flips to 停用 (disable) once the gateway has started.
		assertEquals("停用", text(account, R.id.bt_accountt_setting_weibo));
		Thread.sleep(600); // the client sends at most one presence each 0.5 s
		account.findViewById(R.id.bt_accountt_setting_weibo).performClick();
		// Both the button text and the missing section must hold in the same pass.
		UcTestSupport.waitFor("weibo off", () -> "启用".equals(text(account, R.id.bt_accountt_setting_weibo))
				&& !friendList(main).contains("WEIBO"));

		// A wrong gtalk password, with markup characters in it, binds, but starting it fails with the
		// gateway's reason.
		BindActivity gtalk = openBind(account, R.id.View_AccountSetting_BindGTalk);
		((EditText) gtalk.findViewById(R.id.editText_BindIM_Account)).setText("alice@gmail.example");
		((EditText) gtalk.findViewById(R.id.editText_BindIM_Password)).setText("wr<o>ng&");
		gtalk.findViewById(R.id.bt_BindIM_Bind).performClick();
		UcTestSupport.waitFor("bound gtalk", () -> gtalk.isFinishing());
		backTo(account);
		Thread.sleep(600);
		account.findViewById(R.id.bt_accountt_setting_gtalk).performClick();
		UcTestSupport.waitFor("failure dialog", () -> gtalkFailure() != null);
		Dialog failed = gtalkFailure();
		// The dialog carries the gateway's reason, and the button stays at enable because the
		// start failed.
		assertEquals("gtalk帐号或密码错误",
				((TextView) failed.findViewById(R.id.textView_TextCustomDialogMessage)).getText().toString());
		assertEquals("启用", text(account, R.id.bt_accountt_setting_gtalk));

		// Unbind both: the bind screen of a bound account offers only unbind.
		for (int row : new int[] { R.id.View_AccountSetting_BindGTalk, R.id.View_AccountSetting_BindMSN }) {
			BindActivity unbind = openBind(account, row);
			assertEquals(View.GONE, unbind.findViewById(R.id.bt_BindIM_Bind).getVisibility());
			unbind.findViewById(R.id.bt_BindIM_UnBind).performClick();
			UcTestSupport.waitFor("unbound", () -> unbind.isFinishing());
			// Waits out the presence limit before the next unbind.
			Thread.sleep(600);
		}
		// The server holds neither binding any more, and after backTo the msn button is hidden
		// again.
		assertNull(server.boundAccount("10001", "gtalk"));
		assertNull(server.boundAccount("10001", "msn"));
		backTo(account);
		assertEquals(View.GONE, account.findViewById(R.id.bt_accountt_setting_msn).getVisibility());
	}

	@Test
	public void gatewayStartReachesAccountSettingNotFriendRequests() throws Exception {
		MainTab main = UcTestSupport.login("alice", "alice123");
		AccountSettingActivity account = openAccountSetting(main);
		// Here the weibo button turning visible shows that bindings have loaded.
		UcTestSupport.waitFor("bound weibo", () -> account.findViewById(R.id.bt_accountt_setting_weibo)
				.getVisibility() == View.VISIBLE);
		// Filled by the listener whenever ThirdImManager reports a successful start.
		List<ThirdImManager.Type> started = new ArrayList<ThirdImManager.Type>();
		// The listener is added once the screen has loaded and is never removed; start failures
		// are ignored here.
		ThirdImManager.getInstance().addListener(new ThirdImListener() {
			public void startSuccessfull(ThirdImManager.Type type) {
				started.add(type);
			}

			public void startfailed(ThirdImManager.Type type, String reason) {
			}
		});
		Thread.sleep(600);
		account.findViewById(R.id.bt_accountt_setting_weibo).performClick();
		UcTestSupport.waitFor("weibo started", () -> started.contains(ThirdImManager.Type.weibo));
		// A started gateway must not be recorded as a friend presence or as a message, nor raise a
		// notification, so all three counts stay at 0.
		assertEquals(0, UcPacketManager.getInstance().getPresenceMap().size());
		assertEquals(0, UcPacketManager.getInstance().getAllMessageCount());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertEquals("停用", text(account, R.id.bt_accountt_setting_weibo));
	}

	/** The start-failure dialog among those shown (the friend tab's update dialog may come at any time). */
	private static Dialog gtalkFailure() {
		// Scans every dialog shown so far, so that a later unrelated dialog can't hide the match.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView title = d.findViewById(R.id.textView_TextCustomDialogTitle);
			if (title != null && "启动GTalk失败".equals(title.getText().toString())) {
				return d;
			}
		}
		return null;
	}
}
