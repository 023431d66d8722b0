/*
 * Robolectric test that walks alice from the group tab to a group's management, details and
 * members screens, with bob in the room as away. Each screen is opened by a click; the test then
 * builds the next activity with Robolectric.buildActivity from the intent that the shadow recorded
 * as the next started activity. Bob's presence must reach the group extension before the members
 * list is checked. texts gathers every TextView string under a view, so value checks ignore the
 * layout.
 */
package cn.com.galvevio.uc.ui.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ui.MainTab;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A group's management, details and members (online first, with their status). */
@RunWith(RobolectricTestRunner.class)
public class GroupManagementTest {

	private XMPPConnection bob;

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	/**
	 * Depth-first walk: a view's own text is added before its children, and children are visited
	 * in index order. A view that is neither a TextView nor a ViewGroup adds nothing.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	@Test
	public void managementShowsDetailsAndMembersOnlineFirst() throws Exception {
		bob = UcTestSupport.plainClient("bob", "bob123");
		// Bob joins before alice logs in and is in away mode, so his member row later shows the
		// away icon.
		UcTestSupport.joinRoom(bob, "880001", "10002uc", Presence.Mode.away);
		MainTab main = UcTestSupport.login("alice", "alice123");
		GroupActivity groups = UcTestSupport.groupTab(main, 2);
		// Waits until the group extension holds a presence for member 10002 in room 880001;
		// without it, bob's row could show no status.
		UcTestSupport.waitFor("bob in my room", () -> UcGroup.getInstance().getUserPresence("880001", "10002") != null);

		ListView list = groups.getListView();
		// Row order is not fixed, so the 同事群 row is found by its nick and its management button is
		// clicked.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.textView_Item_Nick)).getText().toString().equals("同事群")) {
				row.findViewById(R.id.ImageView_Child_Management).performClick();
			}
		}
		GroupManagementActivity management = Robolectric.buildActivity(GroupManagementActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();
		assertEquals("同事群", ((TextView) management.findViewById(R.id.textView_GroupManagement_Name)).getText().toString());
		assertEquals("周五下午三点开会",
				((TextView) management.findViewById(R.id.textView_GroupManagement_Notice)).getText().toString());

		management.findViewById(R.id.View_GroupManagement_ViewInfo).performClick();
		GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
				shadowOf(management).getNextStartedActivity()).setup().get();
		List<String> shown = new ArrayList<String>();
		// The walk starts at the details layout, so labels and values are all collected.
		texts(details.findViewById(R.id.LinearLayout_GroupDetails), shown);
		// retainAll keeps only strings equal to one of the seven expected values. A count of 7
		// means each was found, provided none is shown twice.
		shown.retainAll(List.of("880001", "同事群", "3", "10001", "2012-01-19 10:00:00", "公司同事交流", "周五下午三点开会"));
		assertEquals(7, shown.size());

		management.findViewById(R.id.View_GroupManagement_ViewMumbers).performClick();
		final ListView members = Robolectric.buildActivity(GroupUsersActivity.class,
				shadowOf(management).getNextStartedActivity()).setup().get().getListView();
		// Alice and bob are online, so they fill positions 0 and 1 in either order, and 李卡罗 comes
		// last at position 2.
		assertEquals(3, members.getAdapter().getCount());
		View carol = members.getAdapter().getView(2, null, members);
		assertEquals("李卡罗", ((TextView) carol.findViewById(R.id.textView_Item_Nick)).getText().toString());
		View bobs = members.getAdapter().getView(0, null, members);
		// Bob's row is whichever of the first two rows has the nick 王波.
		if (!((TextView) bobs.findViewById(R.id.textView_Item_Nick)).getText().toString().equals("王波")) {
			bobs = members.getAdapter().getView(1, null, members);
		}
		assertEquals("王波", ((TextView) bobs.findViewById(R.id.textView_Item_Nick)).getText().toString());
		ImageView status = bobs.findViewById(R.id.imageView_Item_Status);
		// Bob joined with Presence.Mode.away, so his status icon must be the away drawable.
		assertEquals(R.drawable.status_away, shadowOf(status.getDrawable()).getCreatedFromResId());
		// 成员头像下载后显示
		UcTestSupport.waitFor("the members' avatars", () -> {
			// Each poll rebuilds the row, so the check sees the adapter's current avatar; -1 means
			// a drawable that was not created from a resource.
			ImageView avatar = members.getAdapter().getView(2, null, members).findViewById(R.id.imageView_Item_Avater);
			return shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1;
		});
	}
}
