package cn.com.galvevio.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: logging in from the form opens MainTab with my nick. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	@Test
	public void loginShowsMyNickOnMainTab() throws Exception {
		MainTab main = UcTestSupport.login("alice", "alice123");
		TextView nick = main.findViewById(R.id.textView_MyNick);
		assertEquals("小艾", nick.getText().toString());
		assertTrue(UcTestSupport.server().isOnline("10001"));
	}
}
