package cn.com.galvevio.uc.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.client.AvaterInfo;
import cn.com.galvevio.uc.client.UcAvaterManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6 friend list, J9 remark and details, J10 searching my friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {

	private XMPPConnection bob;
	private XMPPConnection carol;

	@After
	public void tearDown() {
		UcTestSupport.logout();
		for (XMPPConnection c : new XMPPConnection[] { bob, carol }) {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The group header's "（online/total）" for a group name. */
	private static String count(FriendActivity friends, String group) {
		View row = UcTestSupport.friendRow(friends, "");
		android.widget.ExpandableListView list = friends.getExpandableListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.textView_GroupName);
			if (name != null && name.getText().toString().equals(group)) {
				return text(list.getChildAt(i), R.id.textView_GroupOnlineCount);
			}
		}
		return null;
	}

	private static boolean avatarIs(FriendActivity friends, String name, String url, boolean online) {
		AvaterInfo avatar = UcAvaterManager.getInstance().getBitmapOfRosterAvater(friends, url);
		ImageView iv = UcTestSupport.friendRow(friends, name).findViewById(R.id.imageView_Item_Avater);
		return avatar != null && iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap() == (online ? avatar.bm_Online : avatar.bm_Offline);
	}

	private static int badge(FriendActivity friends, String name) {
		ImageView iv = UcTestSupport.friendRow(friends, name).findViewById(R.id.imageView_Item_Status);
		return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void friendListShowsGroupsRowsAndLiveStatus() throws Exception {
		bob = UcTestSupport.plainClient("bob", "bob123");
		final FriendActivity friends = UcTestSupport.friendTab(UcTestSupport.login("alice", "alice123"));

		UcTestSupport.waitFor("bob's list row", () -> UcTestSupport.friendRow(friends, "阿波") != null);
		View bobRow = UcTestSupport.friendRow(friends, "阿波");
		assertEquals("忙碌中", text(bobRow, R.id.textView_Item_Mood));
		assertEquals("（1/1）", count(friends, "我的好友"));
		assertEquals("（0/1）", count(friends, "同事"));
		assertEquals("（0/1）", count(friends, "陌生人"));
		assertEquals("大卫", text(UcTestSupport.friendRow(friends, "大卫"), R.id.textView_Item_Nick));
		assertEquals(0, badge(friends, "阿波"));
		// 头像从 URL 下载; 在线彩色, 离线灰色
		UcTestSupport.waitFor("bob's avatar", () -> avatarIs(friends, "阿波", "http://faces.example/avatar/avatar_bob.png", true));
		UcTestSupport.waitFor("carol's grey avatar", () -> avatarIs(friends, "卡罗", "http://faces.example/avatar/avatar_carol.png", false));

		Presence away = new Presence(Presence.Type.available);
		away.setMode(Presence.Mode.away);
		bob.sendPacket(away);
		UcTestSupport.waitFor("bob away", () -> badge(friends, "阿波") == R.drawable.status_away);
		carol = UcTestSupport.plainClient("carol", "carol123");
		UcTestSupport.waitFor("carol online", () -> "（1/1）".equals(count(friends, "同事")));
		assertSame(true, avatarIs(friends, "卡罗", "http://faces.example/avatar/avatar_carol.png", true));
		bob.disconnect();
		UcTestSupport.waitFor("bob offline", () -> "（0/1）".equals(count(friends, "我的好友")));
		assertEquals(0, badge(friends, "阿波"));
		assertSame(true, avatarIs(friends, "阿波", "http://faces.example/avatar/avatar_bob.png", false));
	}
}
