package cn.com.galvevio.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcTestSupport;
import cn.com.galvevio.uc.ui.friend.FriendChatActivity;
import cn.com.galvevio.uc.ui.group.GroupChatActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tabs' unread badge counts every pending item, and a tap opens the next one. */
@RunWith(RobolectricTestRunner.class)
public class UnreadBadgeTest {

	private static final String ROOM = "880001@group.uc.galvevio.com.cn";

	private XMPPConnection bob;
	private XMPPConnection carol;

	@After
	public void tearDown() {
		UcTestSupport.logout();
	}

	private static Intent tapBadge(MainTab main) {
		main.findViewById(R.id.tab_MainTab_Tip).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void badgeCountsFriendAndGroupMessagesAndOpensTheNext() throws Exception {
		bob = UcTestSupport.plainClient("bob", "bob123");
		carol = UcTestSupport.plainClient("carol", "carol123");
		final MainTab main = UcTestSupport.login("alice", "alice123");
		final PacketCollector room = carol.createPacketCollector(new FromContainsFilter(ROOM));
		Presence join = new Presence(Presence.Type.available);
		join.setTo(ROOM + "/10003android");
		join.addExtension(new MUCInitialPresence());
		carol.sendPacket(join);
		UcTestSupport.waitFor("alice in the room", () -> {
			for (Packet p = room.pollResult(); p != null; p = room.pollResult()) {
				if (p.getFrom().equals(ROOM + "/10001android")) {
					return true;
				}
			}
			return false;
		});

		Message chat = new Message("10001@uc.galvevio.com.cn", Message.Type.chat);
		chat.setBody("看消息");
		bob.sendPacket(chat);
		Message group = new Message(ROOM, Message.Type.groupchat);
		group.setBody("开会了");
		carol.sendPacket(group);
		final TextView badge = main.findViewById(R.id.textView_MainTabTip_Number);
		UcTestSupport.waitFor("the badge of two", () -> "2".equals(badge.getText().toString()));

		Intent next = tapBadge(main);
		assertEquals(FriendChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("10002@uc.galvevio.com.cn", next.getStringExtra("user"));
		ActivityController<FriendChatActivity> chatScreen = Robolectric.buildActivity(FriendChatActivity.class, next).setup();
		final FriendChatActivity open = chatScreen.get();
		UcTestSupport.waitFor("the badge of one", () -> "1".equals(badge.getText().toString()));
		// bob 的聊天开着时他的新消息当场读过, 之后仍打开群聊
		final int shown = open.getListView().getCount();
		Message more = new Message("10001@uc.galvevio.com.cn", Message.Type.chat);
		more.setBody("还在吗");
		bob.sendPacket(more);
		UcTestSupport.waitFor("bob's message in his open chat", () -> open.getListView().getCount() > shown);

		next = tapBadge(main);
		assertEquals(GroupChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("880001", next.getStringExtra("groupid"));

		// The system takes the chat screen away without finish: bob's next message waits unread.
		chatScreen.pause().destroy();
		more.setBody("回来了");
		bob.sendPacket(more);
		UcTestSupport.waitFor("the badge of two again", () -> "2".equals(badge.getText().toString()));
	}
}
