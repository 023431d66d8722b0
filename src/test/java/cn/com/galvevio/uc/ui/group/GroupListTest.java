/*
 * Robolectric tests that log alice in through the app and check the group tab. The first opens the
 * tab, waits for both groups' avatars and reads each row's notice. It then connects bob as a plain
 * XMPP client and checks that alice is already present in room 880001. The second takes the test
 * server's group-list path down and checks that the tab keeps its init notice and gets no adapter.
 */
package cn.com.galvevio.uc.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.ui.MainTab;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The group tab lists my groups from the group service, and I am in their rooms. */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {

	private XMPPConnection bob;

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	@Test
	public void groupTabListsMyGroupsWithAvatarAndNotice() throws Exception {
		MainTab main = UcTestSupport.login("alice", "alice123");
		final GroupActivity groups = UcTestSupport.groupTab(main, 2);
		// The init notice must be invisible here; the outage test checks the opposite case.
		assertEquals(View.INVISIBLE, groups.findViewById(R.id.textView_Group_InitInfo).getVisibility());

		final ListView list = groups.getListView();
		// Each poll builds fresh views for positions 0 and 1. The wait ends only when neither
		// avatar was created from a resource id, that is, when getCreatedFromResId() gives -1 for
		// both.
		UcTestSupport.waitFor("the groups' avatars", () -> {
			for (int i = 0; i < 2; i++) {
				ImageView avatar = list.getAdapter().getView(i, null, list).findViewById(R.id.imageView_Item_Avater);
				if (shadowOf(avatar.getDrawable()).getCreatedFromResId() != -1) {
					return false;
				}
			}
			return true;
		});
		// Rows are keyed by nick, so the checks don't depend on the order the adapter gives the
		// groups; the Mood view holds the group's notice.
		Map<String, String> notices = new HashMap<String, String>();
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			notices.put(((TextView) row.findViewById(R.id.textView_Item_Nick)).getText().toString(),
					((TextView) row.findViewById(R.id.textView_Item_Mood)).getText().toString());
		}
		assertEquals("周五下午三点开会", notices.get("同事群"));
		assertEquals("春节聚会报名", notices.get("老乡会"));

		// 同事群的房间里, bob 看到我在
		bob = UcTestSupport.plainClient("bob", "bob123");
		// The collector is made before bob joins, so alice's presence from her occupant JID in
		// room 880001 can't slip past; the filter matches only that address.
		PacketCollector mine = bob.createPacketCollector(new FromMatchesFilter("880001@group.uc.galvevio.com.cn/10001android"));
		UcTestSupport.joinRoom(bob, "880001", "10002uc", null);
		Presence alice = (Presence) mine.nextResult(5000);
		assertEquals(Presence.Type.available, alice.getType());
	}

	@Test
	public void groupListOutageLeavesTheInitNotice() throws Exception {
		// The path stays refused until up() runs in the finally block, even when an assertion
		// fails.
		UcTestSupport.server().down("/group-list/");
		try {
			MainTab main = UcTestSupport.login("alice", "alice123");
			main.getTabHost().setCurrentTabByTag("tab2");
			final GroupActivity groups = (GroupActivity) main.getLocalActivityManager().getActivity("tab2");
			// Waits until at least one group-list request has been refused, then sleeps 500 ms to
			// give the app time to handle the failure before the notice is checked.
			UcTestSupport.waitFor("the refused group list", () -> UcTestSupport.server().refused("/group-list/") > 0);
			Thread.sleep(500);
			UcTestSupport.waitFor("the init notice", () -> groups.findViewById(R.id.textView_Group_InitInfo).isShown());
			// The list view never gets an adapter when the group list can't be fetched.
			assertNull(groups.getListAdapter());
		} finally {
			UcTestSupport.server().up("/group-list/");
		}
	}
}
