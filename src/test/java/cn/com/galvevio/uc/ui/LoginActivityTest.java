/*
 * Resolves the package's launcher activity the way the system would and checks that it is the
 * login form with its four option boxes. A click with an empty password must then show the
 * empty-field toast and start no activity.
 */
package cn.com.galvevio.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.com.galvevio.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher shows the login form; an empty ID or password only gives a toast. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherShowsLoginFormAndRefusesEmptyFields() throws Exception {
		// The launch intent comes from the manifest, so this also checks which activity is
		// declared as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.com.galvevio.uc");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(LoginActivity.class, login.getClass());

		EditText id = login.findViewById(R.id.editText_UserName);
		EditText password = login.findViewById(R.id.editText_Password);
		for (int box : new int[] { R.id.checkBox_RememberPw, R.id.checkBox_AutoLogin,
				R.id.checkBox_InvisiblyLogin, R.id.checkBox_AcceptGroupMsg }) {
			assertNotNull(login.<CheckBox>findViewById(box));
		}

		id.setText("alice");
		password.setText("");
		login.findViewById(R.id.button_Login).performClick();
		assertEquals(login.getString(R.string.info_ID_Pw_null), ShadowToast.getTextOfLatestToast());
		// A null next intent shows that the click never reached LogingActivity.
		assertEquals(null, org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
	}
}
