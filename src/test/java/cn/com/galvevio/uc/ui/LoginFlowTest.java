/*
 * Exercises login end to end: each test builds LoginActivity, goes through LogingActivity and then
 * MainTab, and checks both the screens and StandInServer's view of who is online. Activity results
 * that Robolectric doesn't pass between activities are fed back by hand with receiveResult. The
 * invisible test sleeps before logging in because the client drops a presence sent within 0.5 s of
 * its last one. tearDown logs out and closes the plain client used for the conflict.
 */
package cn.com.galvevio.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in from the form opens MainTab with my nick; a wrong password or a login elsewhere
 * ends in a dialog; the login menu; change account (the form then shows my cached avatar) and exit from
 * the tab menus.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	/**
	 * Avatar URL the invisible-login account is expected to show: first on MainTab, then from the
	 * cache on the login form after changing account.
	 */
	private static final String DAVE_AVATAR = "http://faces.example/avatar/avatar_dave.png";
	/**
	 * The second session on the conflict test's account; logout disconnects it.
	 */
	private XMPPConnection other;

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	@Test
	public void loginShowsMyNickOnMainTab() throws Exception {
		MainTab main = UcTestSupport.login("alice", "alice123");
		TextView nick = main.findViewById(R.id.textView_MyNick);
		assertEquals("小艾", nick.getText().toString());
		// The server reports the logged-in account, by its numeric id, as online.
		assertTrue(UcTestSupport.server().isOnline("10001"));
	}

	@Test
	public void wrongPasswordShowsFailureDialog() throws Exception {
		UcTestSupport.server();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ActivityController<LogingActivity> loging = UcTestSupport.pressLogin(login, "bob", "wrong");
		// A failed login starts no next screen.
		assertEquals(null, shadowOf(loging.get()).getNextStartedActivity());
		// LoginActivity started LogingActivity for a result; this passes LogingActivity's code and
		// intent back to it, after which LoginActivity shows the failure dialog.
		shadowOf(login).receiveResult(shadowOf(login).peekNextStartedActivityForResult().intent,
				shadowOf(loging.get()).getResultCode(), shadowOf(loging.get()).getResultIntent());
		assertEquals(login.getString(R.string.ret_id_or_password_error), dialogMessage(ShadowDialog.getLatestDialog()));
		// The account whose login failed never came online.
		assertFalse(UcTestSupport.server().isOnline("10002"));
	}

	@Test
	public void secondLoginGivesTheFirstTheConflictDialog() throws Exception {
		final MainTab main = UcTestSupport.login("carol", "carol123");
		// Logging in on the same account from a plain client makes the server end the app's
		// session, and the app reports this with the conflict_login dialog.
		other = UcTestSupport.plainClient("carol", "carol123");
		// All three checks are needed because an older dialog may still be the latest one.
		UcTestSupport.waitFor("conflict dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& main.getString(R.string.conflict_login).equals(dialogMessage(ShadowDialog.getLatestDialog())));
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok_TextCustomDialog).performClick();
		// Confirming the dialog closes MainTab, while the other session stays logged in.
		assertTrue(main.isFinishing());
		assertTrue(other.isAuthenticated());
	}

	@Test
	public void loginMenuOpensSettingsRegisterAboutAndExit() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(login);
		// Each menu click records one intent, and they are read back in the same order.
		shadow.clickMenuItem(R.id.login_NetSetting);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadow.getNextStartedActivity().getAction());
		shadow.clickMenuItem(R.id.login_Register);
		Intent register = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertEquals("http://im.messenger.example/reg_uc.php", register.getDataString());
		shadow.clickMenuItem(R.id.login_About);
		Intent about = shadow.getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// Building AboutActivity only checks that it starts without error.
		Robolectric.buildActivity(AboutActivity.class, about).setup();
		shadow.clickMenuItem(R.id.login_Exit);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.info_exit_notice), dialogMessage(confirm));
		// Confirming exit finishes the login form.
		confirm.findViewById(R.id.bt_ok_TextCustomDialog).performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void invisibleLoginThenChangeAccountShowsTheFormWithoutAutoLoginAndExitLogsOut() throws Exception {
		UcTestSupport.server();
		// The form is filled, and autologin and invisible are ticked, before the first login; the
		// later checks rely on those settings being kept.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editText_UserName)).setText("dave@mail.example");
		((EditText) login.findViewById(R.id.editText_Password)).setText("dave123");
		((CheckBox) login.findViewById(R.id.checkBox_AutoLogin)).setChecked(true);
		((CheckBox) login.findViewById(R.id.checkBox_InvisiblyLogin)).setChecked(true);
		Thread.sleep(600); // the client drops a presence within 0.5 s of its last one, maybe the previous test's
		final MainTab main = openMainTab(login);
		// With the invisible box ticked, the presence the server last recorded for the account is
		// "invisible".
		UcTestSupport.waitFor("invisible presence", () -> "invisible".equals(UcTestSupport.server().lastPresence("10004")));
		UcTestSupport.waitFor("my avatar", () -> UcTestSupport.showsAvatar(main.findViewById(R.id.imageView_MyAvater), DAVE_AVATAR, true));
		main.getTabHost().setCurrentTabByTag("tab1");
		Activity friends = main.getLocalActivityManager().getActivity("tab1");
		// Change account logs out on the server and starts the login form.
		friends.onOptionsItemSelected(new RoboMenuItem(R.id.friend_ChangeAccount));
		UcTestSupport.waitFor("logout", () -> !UcTestSupport.server().isOnline("10004"));
		Intent form = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), form.getComponent().getClassName());
		// The form built from that intent must not log in by itself, yet it keeps the password and
		// shows the cached avatar.
		login = Robolectric.buildActivity(LoginActivity.class, form).setup().get();
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertEquals("dave123", ((EditText) login.findViewById(R.id.editText_Password)).getText().toString());
		assertTrue(UcTestSupport.showsAvatar(login.findViewById(R.id.imageView_User_Avater), DAVE_AVATAR, true));
		// A launch without that intent does log in by itself, which shows the autologin setting
		// survived.
		Activity restarted = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(LogingActivity.class.getName(),
				shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());

		// login now refers to the form opened by change account, and its fields still hold the
		// saved account.
		MainTab again = openMainTab(login);
		again.getTabHost().setCurrentTabByTag("tab2");
		// Exit from the group tab's menu asks for confirmation; confirming finishes MainTab and
		// takes the account offline on the server.
		again.getLocalActivityManager().getActivity("tab2").onOptionsItemSelected(new RoboMenuItem(R.id.group_Exit));
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok_TextCustomDialog).performClick();
		assertTrue(again.isFinishing());
		UcTestSupport.waitFor("logout", () -> !UcTestSupport.server().isOnline("10004"));
	}

	private static MainTab openMainTab(Activity login) throws Exception {
		// Unlike pressLogin, this uses whatever the form already holds and expects the login to
		// succeed.
		login.findViewById(R.id.button_Login).performClick();
		final ActivityController<LogingActivity> loging = Robolectric
				.buildActivity(LogingActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		UcTestSupport.waitFor("login to end", () -> loging.get().isFinishing());
		return Robolectric.buildActivity(MainTab.class, shadowOf(loging.get()).getNextStartedActivity()).setup().get();
	}

	private static String dialogMessage(Dialog d) {
		// Every custom dialog in these tests shows its message in this TextView.
		return ((TextView) d.findViewById(R.id.textView_TextCustomDialogMessage)).getText().toString();
	}
}
