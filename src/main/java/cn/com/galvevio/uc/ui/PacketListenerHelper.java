package cn.com.galvevio.uc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcPacketListener;
import cn.com.galvevio.uc.client.MessageInfo;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ext.group.UcGroupItem;
import cn.com.galvevio.uc.ui.friend.AddRequestActivity;
import cn.com.galvevio.uc.ui.friend.FriendChatActivity;
import cn.com.galvevio.uc.ui.group.GroupChatActivity;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

/**
 * 聊天界面,通讯录界面和最近联系人界面的PacketListener的辅助类
 * 
 */
public class PacketListenerHelper {
	private Context context;
	private View view_Message;
	private ImageView iv_Message;
	private TextView tv_MessageNumber;

	public UcPacketListener ucPacketListener;
	private Handler handlerMessage;

	/**
	 * These are the Handler message codes. Only startNotice and stopNotice are handled below.
	 */
	public static final int startNotice = 0;
	public static final int stopNotice = 1;
	public static final int messageNotice = 2;
	public static final int presenceNotice = 3;

	/**
	 * While this is false, startMessageNotice posts nothing, but stopMessageNotice still clears
	 * the badge.
	 */
	public boolean isJoinOver = false;

	public PacketListenerHelper(Context context, View view_Message,
			ImageView iv_Message, TextView tv_TextView, boolean isJoinOver) {
		super();
		this.context = context;
		this.view_Message = view_Message;
		this.iv_Message = iv_Message;
		this.tv_MessageNumber = tv_TextView;
		this.isJoinOver = isJoinOver;
		init();
	}

	protected void init() {
		initListener();
		initHandler();
		initPacketListener();
	}

	private void initListener() {
		View.OnClickListener listener_ImageView = new View.OnClickListener() {
			public void onClick(View v) {
				// The chat only opens while the message icon is actually on screen.
				if (v.isShown()) {
					openChatUI();
				}
			}
		};
		iv_Message.setOnClickListener(listener_ImageView);
	}

	private void initHandler() {
		// The Handler binds to the Looper of the thread that builds this helper, so view updates
		// run there even when packet callbacks arrive on other threads.
		handlerMessage = new Handler() {
			public void handleMessage(Message msg) {
				int what = msg.what;
				if (what == startNotice) {
					// The count is read again when the message is handled, not taken from the
					// caller. A count of 0 clears and hides the badge.
					int no = UcPacketManager.getInstance()
							.getAllMessageCount();
					if (no > 0) {
						tv_MessageNumber.setText(String.valueOf(no));
						if (!view_Message.isShown()) {
							view_Message.setVisibility(View.VISIBLE);
						}
					} else {
						tv_MessageNumber.setText(null);
						view_Message.setVisibility(View.INVISIBLE);
					}
				} else if (what == stopNotice) {
					tv_MessageNumber.setText(null);
					view_Message.setVisibility(View.INVISIBLE);
				}

			}
		};
	}

	private void initPacketListener() {
		ucPacketListener = new UcPacketListener() {
			public void processMessage(org.jivesoftware.smack.packet.Message message) {
			}

			public void processPresence(Presence presence) {
				// With the app in the background, a status-bar notification is raised instead of
				// updating the in-app badge.
				if (UiUtils.isBackToDesk) {
					startSystemMsgNotification(context, presence);
				} else {
					startMessageNotice();
				}
			}

			public void recentListChanged(String action) {

			}

			public void messageCountChanged(int size) {
				if (size == 0) {
					stopMessageNotice();
				} else {
					startMessageNotice();
				}
			}

			public void processMessageInfo(MessageInfo mi) {
				UiUtils.log(context.getClass().getSimpleName(), "from="
						+ mi.message.getFrom() + " body=" + mi.message.getBody());
				// Messages without a body are ignored here.
				if (mi.message.getBody() != null) {
					if (UiUtils.isBackToDesk) {
						openNotification(mi.message);
					} else {
						startMessageNotice();
					}
				}
			}
		};
	}

	public synchronized void startMessageNotice() {
		if (isJoinOver) {
			Message msg = handlerMessage.obtainMessage(startNotice);
			handlerMessage.sendMessage(msg);
		}
	}

	public synchronized void stopMessageNotice() {
		Message msg = handlerMessage.obtainMessage(stopNotice);
		handlerMessage.sendMessage(msg);
	}

	/**
	 * One click handles one pending item. Presence requests come first, then friend messages, then
	 * group messages.
	 */
	private void openChatUI() {
		if (UcPacketManager.getInstance().getPresenceMap().size() > 0) {
			String id = null;
			Presence p = null;
			Iterator<?> iter = UcPacketManager.getInstance().getPresenceMap()
					.entrySet().iterator();
			// The whole map is walked, and the last entry the iterator yields is the one handled.
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				id = (String) entry.getKey();
				p = (Presence) entry.getValue();
			}
			processSystemMessage(context, p);
			// The presence is removed only after its UI has been started.
			UcPacketManager.getInstance().removePresence(id);
		} else if (UcPacketManager.getInstance().getFriendMessageMap().size() > 0) {
			String user = (String) UcPacketManager.getInstance()
					.getFriendMessageMap().keySet().toArray()[0];
			RosterEntry re = UcClient.getInstance().getRosterEntryByUser(user);
			if (re != null) {
				openFriendChatUI(context, re);
			} else {
				// A sender who is not in the roster opens as a stranger. The nickname is the UC ID
				// and the mood is empty.
				openStrangerChatUI(context, user);
			}
		} else if (UcPacketManager.getInstance().getGroupMessageMap().size() > 0) {
			String user = (String) UcPacketManager.getInstance()
					.getGroupMessageMap().keySet().toArray()[0];
			UcGroupItem ue = UcGroup.getInstance()
					.getGroupItemMap().get(user);
			// If the group is not in the local group map, the click does nothing.
			if (ue != null) {
				openGroupChatUI(context, ue);
			}
		}

	}

	public void openFriendChatUI(Context context, RosterEntry entry) {
		Intent intent = new Intent();
		intent.setClass(context, FriendChatActivity.class);
		intent.putExtra("user", entry.getUser());
		intent.putExtra("avater", entry.getAvatar());
		intent.putExtra("nick", entry.getNick());
		intent.putExtra("mood", entry.getMood());
		context.startActivity(intent);
	}

	protected void openStrangerChatUI(Context context, String user) {
		Intent intent = new Intent();
		intent.setClass(context, FriendChatActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("nick", UcUtils.getUcID(user));
		intent.putExtra("mood", "");
		context.startActivity(intent);

	}

	public void openGroupChatUI(Context context, UcGroupItem ucGroupItem) {
		Intent intent = new Intent();
		intent.setClass(context, GroupChatActivity.class);
		intent.putExtra("groupid", ucGroupItem.getGroupid());
		intent.putExtra("avater", ucGroupItem.getAvatar());
		intent.putExtra("groupname", ucGroupItem.getGroupname());
		intent.putExtra("notice", ucGroupItem.getNotice());
		context.startActivity(intent);
	}

	/***************************************************************************************************
	 * 通知
	 **************************************************************************************************/
	protected void processSystemMessage(Context context, Presence p) {
		String uid = UcUtils.getUcID(p.getFrom());
		// The info text takes the form "<system_message>:(uid)", followed by a suffix that depends
		// on the type. Any other type gets no suffix.
		String info = context.getString(R.string.system_message) + ":(" + uid
				+ ")";
		// Only a subscribe request leads to the accept/refuse screen. Every other type is shown as
		// plain system information.
		if (p.getType().equals(Presence.Type.subscribe)) {
			info += context.getString(R.string.sysInfo_request_add);
			openAddRequestUI(uid, info);
		} else {
			if (p.getType().equals(Presence.Type.subscribed)) {
				info += context.getString(R.string.sysInfo_agree_your_request);
			} else if (p.getType().equals(Presence.Type.unsubscribed)) {
				info += context.getString(R.string.sysInfo_refuse_your_request);
			}
			openSystemMessageUI(info);
		}
	}

	private void openAddRequestUI(String uid, String info) {
		Intent intent = new Intent();
		intent.setClass(context, AddRequestActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("info", info);
		context.startActivity(intent);
	}

	private void openSystemMessageUI(String info) {
		Intent intent = new Intent();
		intent.setClass(context, SystemMsgActivity.class);
		intent.putExtra("info", info);
		context.startActivity(intent);
	}

	private void openNotification(org.jivesoftware.smack.packet.Message msg) {
		String from = msg.getFrom();
		String user = UcUtils.getBareJID(from);
		final RosterEntry re = UcClient.getInstance().getRosterEntryByUser(user);
		// A sender not in the roster is matched against the joined groups by bare JID. If nothing
		// matches, no notification is shown.
		if (re == null) {
			Iterator<UcGroupItem> iterator = UcGroup.getInstance().getUCGroupList().iterator();
			while (iterator.hasNext()) {
				UcGroupItem ue = iterator.next();
				if ((ue.getGroupid() + "@group.uc.galvevio.com.cn").equals(user)) {
					// The count passed on is the total of pending group messages, not just those
					// for this group.
					int size = UcPacketManager.getInstance().getGroupMessageCount();
					// The sender's nickname is resolved from the full JID, so `from` is used here
					// rather than the bare `user`.
					String nickname = UcGroup.getInstance().getUserNickNameFromFullId(from);
					openGroupMsgNotification(context, ue, nickname, msg.getBody(), size);
					return;
				}
			}
		} else {
			int size = UcPacketManager.getInstance().getFriendMessageCount();
			openFriendMsgNotification(context, re, re.getNick(), msg.getBody(), size);
		}
	}

	protected void openFriendMsgNotification(Context context, RosterEntry entry, String nick, String body, int size) {
		Intent intent = new Intent();
		intent.setClass(context, FriendChatActivity.class);
		intent.putExtra("user", entry.getUser());
		intent.putExtra("avater", entry.getAvatar());
		intent.putExtra("nick", entry.getNick());
		intent.putExtra("mood", entry.getMood());
		UiUtils.startFriendMsgNotification(context, intent, nick, body,	size);
	}

	protected void openGroupMsgNotification(Context context, UcGroupItem ucGroupItem, String nick, String body, int size) {
		Intent intent = new Intent();
		intent.setClass(context, GroupChatActivity.class);
		intent.putExtra("groupid", ucGroupItem.getGroupid());
		intent.putExtra("avater", ucGroupItem.getAvatar());
		intent.putExtra("groupname", ucGroupItem.getGroupname());
		intent.putExtra("notice", ucGroupItem.getNotice());
		UiUtils.startGroupMsgNotification(context, intent, ucGroupItem.getGroupname(), body, size);
	}

	protected void startSystemMsgNotification(Context context,
			Presence p) {
		String uid = UcUtils.getUcID(p.getFrom());
		String info = context.getString(R.string.system_message) + ":(" + uid
				+ ")";

		// The notification count is the number of pending presences, including this one if it is
		// already in the map.
		int size = UcPacketManager.getInstance().getPresenceMap().size();
		if (p.getType().equals(Presence.Type.subscribe)) {
			info += context.getString(R.string.sysInfo_request_add);
			Intent intent = new Intent();
			intent.setClass(context, AddRequestActivity.class);
			intent.putExtra("uid", uid);
			intent.putExtra("info", info);
			intent.putExtra("id", p.getPacketID());
			UiUtils.startSystemMsgNotification(context, intent, info, size);
		} else {
			if (p.getType().equals(Presence.Type.subscribed)) {
				info += context.getString(R.string.sysInfo_agree_your_request);
			} else if (p.getType().equals(Presence.Type.unsubscribed)) {
				info += context.getString(R.string.sysInfo_refuse_your_request);
			}
			Intent intent = new Intent();
			intent.setClass(context, SystemMsgActivity.class);
			intent.putExtra("info", info);
			intent.putExtra("id", p.getPacketID());
			UiUtils.startSystemMsgNotification(context, intent, info, size);
		}
	}
}
