/*
 * Our replacement of the maker's patched Smack class org.jivesoftware.smackx.muc.MultiUserChat (the
 * patched Smack can't be had), written from the app's calls (ext/group, UcClient) and Smack 3.2.1's
 * (Workgroup: addInvitationListener); not Smack's code. A small room client: join with my own
 * presence type and mode, change my status in the room, send, leave, and the occupants' presences.
 */
package org.jivesoftware.smackx.muc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCUser;

public class MultiUserChat {

	private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

	private final Connection connection;
	private final String room;
	private String nickname = null;
	private boolean joined = false;
	// 房间成员 (room/nick) 的出席
	private final Map<String, Presence> occupantsMap = new ConcurrentHashMap<String, Presence>();
	private PacketListener presenceListener = null;

	public MultiUserChat(Connection connection, String room) {
		this.connection = connection;
		this.room = room;
	}

	/**
	 * 以我自己的出席类型和模式进房间 (发给 room/nick, 带 muc 的 x), 等到自己的出席回来
	 */
	public synchronized void join(String nickname, Presence myPresence) throws XMPPException {
		// Smack 3.2.1 throws IllegalArgumentException for a null or blank nickname, and it calls
		// leave() first when already joined. Neither happens here, so a rejoin sends no
		// unavailable presence and only drops the old listener and occupants.
		if (presenceListener != null) {
			connection.removePacketListener(presenceListener);
		}
		occupantsMap.clear();
		joined = false;
		presenceListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Presence p = (Presence) packet;
				// Every presence from the room that is not unavailable is stored, error presences
				// included. Smack 3.2.1 stores only available ones.
				if (p.getType() == Presence.Type.unavailable) {
					occupantsMap.remove(p.getFrom());
				} else {
					occupantsMap.put(p.getFrom(), p);
				}
			}
		};
		connection.addPacketListener(presenceListener, new AndFilter(new FromMatchesFilter(room),
				new PacketTypeFilter(Presence.class)));

		String me = room + "/" + nickname;
		Presence joinPresence = new Presence(myPresence.getType());
		joinPresence.setMode(myPresence.getMode());
		joinPresence.setTo(me);
		joinPresence.addExtension(new MUCInitialPresence());
		PacketCollector collector = connection.createPacketCollector(new AndFilter(
				new FromMatchesFilter(me), new PacketTypeFilter(Presence.class)));
		connection.sendPacket(joinPresence);
		Presence reply = (Presence) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (reply == null) {
			throw new XMPPException("No response from room " + room);
		}
		if (reply.getError() != null) {
			throw new XMPPException(reply.getError());
		}
		this.nickname = nickname;
		joined = true;
	}

	/**
	 * 改我在房间里的状态; 没进房间时抛 IllegalArgumentException
	 */
	public void changePresence(Presence.Type type, Presence.Mode mode) {
		if (!joined) {
			throw new IllegalArgumentException("Not joined to room " + room);
		}
		Presence presence = new Presence(type);
		presence.setMode(mode);
		presence.setTo(room + "/" + nickname);
		connection.sendPacket(presence);
	}

	public void sendMessage(String text) throws XMPPException {
		Message message = new Message(room, Message.Type.groupchat);
		message.setBody(text);
		connection.sendPacket(message);
	}

	public synchronized void leave() {
		if (!joined) {
			return;
		}
		joined = false;
		connection.removePacketListener(presenceListener);
		presenceListener = null;
		occupantsMap.clear();
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setTo(room + "/" + nickname);
		connection.sendPacket(presence);
	}

	/**
	 * @param user room/nick
	 */
	public Presence getOccupantPresence(String user) {
		return occupantsMap.get(user);
	}

	// 收到的房间邀请交给 listener
	public static void addInvitationListener(final Connection conn, final InvitationListener listener) {
		conn.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				MUCUser mucUser = (MUCUser) message.getExtension("x", MUC_USER);
				if (mucUser.getInvite() != null && message.getType() != Message.Type.error) {
					listener.invitationReceived(conn, message.getFrom(), mucUser.getInvite().getFrom(),
							mucUser.getInvite().getReason(), mucUser.getPassword(), message);
				}
			}
		}, new AndFilter(new PacketTypeFilter(Message.class), new PacketExtensionFilter("x", MUC_USER)));
	}
}
