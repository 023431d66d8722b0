/*
 * Tests group chat from the group tab. bob joins room 880001 as a plain client before alice logs
 * in, and setUp waits until the group data holds his presence there. The tests open a room from
 * the group list and send and receive messages with faces. They also open a member's private chat
 * from her message, reopen the room from recent contacts, label a member who has no name by her
 * uid, and turn shielding of room messages on and off. Room messages come back asynchronously, so
 * rows are found by their text through polling rather than by position.
 */
package cn.com.galvevio.uc.ui.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.ext.SensitiveWords;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ui.MainTab;
import cn.com.galvevio.uc.ui.friend.FriendChatActivity;
import cn.com.galvevio.uc.ui.recent.RecentContactsActivity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Group chat with bob, a plain client in room 同事群, and erin, who has no name, in 老乡会. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	/**
	 * Bare JID of room 880001; bob's groupchat messages are sent here.
	 */
	private static final String ROOM = "880001@group.uc.galvevio.com.cn";
	private XMPPConnection bob;
	private MainTab main;
	private GroupActivity groups;

	@Before
	public void setUp() throws Exception {
		bob = UcTestSupport.plainClient("bob", "bob123");
		// bob is in the room before alice logs in, so his presence is part of what she sees on
		// joining.
		UcTestSupport.joinRoom(bob, "880001", "10002uc", null);
		main = UcTestSupport.login("alice", "alice123");
		groups = UcTestSupport.groupTab(main, 2);
		UcTestSupport.waitFor("bob and me in the room", () -> UcGroup.getInstance().getUserPresence("880001", "10002") != null);
	}

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	private GroupChatActivity openChat(String group) {
		ListView list = groups.getListView();
		// Looks at the first two rows of the group list and clicks the one named group. The intent
		// that click starts is then built as GroupChatActivity.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.textView_Item_Nick)).getText().toString().equals(group)) {
				list.performItemClick(row, i, i);
			}
		}
		Intent chat = shadowOf((Activity) main).getNextStartedActivity();
		return Robolectric.buildActivity(GroupChatActivity.class, chat).setup().get();
	}

	private static List<TextView> bodies(ListView list) {
		List<TextView> l = new ArrayList<TextView>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Others' messages use the left-aligned view and alice's own the right-aligned one.
			TextView in = row.findViewById(R.id.TextViewMsgAlignLeft);
			l.add(in != null ? in : (TextView) row.findViewById(R.id.TextViewMsgAlignRight));
		}
		return l;
	}

	/**
	 * Returns the index of the first row whose text contains text, or -1 when none does.
	 */
	private static int rowOf(ListView list, String text) {
		List<TextView> l = bodies(list);
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i).getText().toString().contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private void bobSays(String body) {
		Message m = new Message(ROOM, Message.Type.groupchat);
		m.setBody(body);
		bob.sendPacket(m);
	}

	/**
	 * append, unlike setText, keeps a face already put into the input, so the face and the typed
	 * text go out together.
	 */
	private void send(GroupChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.editText_Input)).append(text);
		chat.findViewById(R.id.button_Send).performClick();
	}

	@Test
	public void groupChatSendsReceivesAndOpensTheSendersChat() throws Exception {
		final GroupChatActivity chat = openChat("同事群");
		assertEquals("同事群", ((TextView) chat.findViewById(R.id.textView_Nick_Chat)).getText().toString());
		assertEquals("周五下午三点开会", ((TextView) chat.findViewById(R.id.textView_Mood_Chat)).getText().toString());
		final ListView list = chat.getListView();

		// Catches alice's messages as the room echoes them from her occupant JID,
		// room/10001android.
		PacketCollector said = bob.createPacketCollector(new AndFilter(new FromMatchesFilter(ROOM + "/10001android"),
				new PacketTypeFilter(Message.class)));
		// Group sending checks words with the group flag set to true.
		UcTestSupport.waitFor("the sensitive words", () -> !SensitiveWords.canSend("广告", true));
		send(chat, "广告");
		assertEquals(chat.getString(R.string.sensitive_word_prompt), ShadowToast.getTextOfLatestToast());
		((EditText) chat.findViewById(R.id.editText_Input)).setText("");

		// 我发一个表情 (房间收到的第一条), 群里回来一次
		chat.findViewById(R.id.imageView_Expression).performClick();
		((GridView) chat.findViewById(R.id.GridView_Chat_Expression)).performItemClick(null, 0, 0);
		// The face chosen from grid item 0 comes first, so the room receives \t\t:) then 开会了 and a
		// trailing space.
		send(chat, "开会了");
		Message echo = (Message) said.nextResult(5000);
		assertEquals("\t\t:)开会了 ", echo.getBody());
		UcTestSupport.waitFor("my message", () -> rowOf(list, "开会了") >= 0);
		bobSays("\t\t/tx收到");
		UcTestSupport.waitFor("bob's message", () -> rowOf(list, "收到") >= 0);
		// Exactly two rows, which shows alice's echoed message is listed once next to bob's reply.
		assertEquals(2, bodies(list).size());
		// Faces are drawn after the rows exist, so the poll continues until each row holds exactly
		// one ImageSpan.
		UcTestSupport.waitFor("a face in each row", () -> bodies(list).stream().allMatch(body -> body.getText() instanceof Spanned
				&& ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class).length == 1));
		View bobs = list.getAdapter().getView(rowOf(list, "收到"), null, list);
		// Senders are labelled by name followed by a colon.
		assertEquals("王波:", ((TextView) bobs.findViewById(R.id.TextView_Nick_Name)).getText().toString());

		// Clicking another member's message opens a private chat whose "user" extra is that
		// member's JID.
		list.performItemClick(bobs, rowOf(list, "收到"), 0);
		Intent friend = shadowOf(chat).getNextStartedActivity();
		assertEquals(FriendChatActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals("10002@uc.galvevio.com.cn", friend.getStringExtra("user"));

		// 从最近联系人再打开, 群公告照样带上
		main.getTabHost().setCurrentTabByTag("tab3");
		// In recent contacts, the poll clicks the room's row once it appears. It returns what
		// performItemClick returns, so a click that is not handled keeps the poll going.
		final ListView recent = ((RecentContactsActivity) main.getLocalActivityManager().getActivity("tab3")).getListView();
		UcTestSupport.waitFor("the group among the recent", () -> {
			for (int i = 0; i < recent.getAdapter().getCount(); i++) {
				TextView nick = recent.getAdapter().getView(i, null, recent).findViewById(R.id.textView_Recent_Nick);
				if (nick.getText().toString().equals("同事群")) {
					return recent.performItemClick(null, i, i);
				}
			}
			return false;
		});
		Intent again = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), again.getComponent().getClassName());
		// The room opened from recent contacts still carries the notice extra.
		assertEquals("周五下午三点开会", again.getStringExtra("notice"));
	}

	@Test
	public void aMemberWithNoNameShowsAsHerUid() throws Exception {
		XMPPConnection erin = UcTestSupport.plainClient("erin", "erin123");
		UcTestSupport.joinRoom(erin, "880002", "10005uc", null);
		final ListView list = openChat("老乡会").getListView();
		Message m = new Message("880002@group.uc.galvevio.com.cn", Message.Type.groupchat);
		m.setBody("大家好");
		erin.sendPacket(m);
		UcTestSupport.waitFor("erin's message", () -> rowOf(list, "大家好") >= 0);
		View row = list.getAdapter().getView(rowOf(list, "大家好"), null, list);
		// erin has no name, so her label is her uid 10005 followed by a colon.
		assertEquals("10005:", ((TextView) row.findViewById(R.id.TextView_Nick_Name)).getText().toString());
	}

	@Test
	public void shieldedGroupMessagesAreNotShown() throws Exception {
		final ListView list = openChat("同事群").getListView();
		// The menu is built and prepared by hand. While messages are accepted, the toggle's title
		// offers to shield them.
		Menu menu = new RoboMenu(groups);
		groups.onCreateOptionsMenu(menu);
		groups.onPrepareOptionsMenu(menu);
		assertEquals(groups.getString(R.string.group_shield), menu.findItem(R.id.group_msg).getTitle().toString());
		// Selecting the toggle turns shielding on for room messages.
		groups.onOptionsItemSelected(menu.findItem(R.id.group_msg));
		bobSays("屏蔽时说的");
		// bob 随后的私聊在同一连接上排在群消息之后: 它的提示出来时, 群消息已处理过了
		Message hello = new Message("10001@uc.galvevio.com.cn", Message.Type.chat);
		hello.setBody("在吗");
		bob.sendPacket(hello);
		final TextView tip = groups.findViewById(R.id.textView_GroupMsgTip_Number);
		// The tip from bob's private chat shows his earlier room message was already handled, and
		// the chat's null adapter shows it was not listed.
		UcTestSupport.waitFor("the chat's tip", () -> "1".equals(tip.getText().toString()));
		assertEquals(null, list.getAdapter());

		// Prepared again, the title now offers accept. Selecting it lets the next room message in,
		// as the only row.
		groups.onPrepareOptionsMenu(menu);
		assertEquals(groups.getString(R.string.group_accept), menu.findItem(R.id.group_msg).getTitle().toString());
		groups.onOptionsItemSelected(menu.findItem(R.id.group_msg));
		bobSays("接收后说的");
		UcTestSupport.waitFor("the accepted message", () -> rowOf(list, "接收后说的") >= 0);
		assertEquals(1, bodies(list).size());
	}
}
