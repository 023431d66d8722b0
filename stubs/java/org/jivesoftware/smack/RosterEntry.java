/*
 * Our replacement of the maker's patched Smack class org.jivesoftware.smack.RosterEntry (the
 * patched Smack can't be had), written from the app's and Smack 3.2.1's calls; not Smack's code.
 * It adds getNick(), getAvatar() (URL) and getMood(): served Smack parses no extra roster-item
 * data, so they come from the contact's vCard, loaded once through the entry's connection.
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

public class RosterEntry {

	private String user;
	private String name;
	private RosterPacket.ItemType type;
	private RosterPacket.ItemStatus status;
	private final Roster roster;
	private final Connection connection;
	private VCard vCard = null;

	RosterEntry(String user, String name, RosterPacket.ItemType type,
			RosterPacket.ItemStatus status, Roster roster, Connection connection) {
		this.user = user;
		this.name = name;
		this.type = type;
		this.status = status;
		this.roster = roster;
		this.connection = connection;
	}

	public String getUser() {
		return user;
	}

	public String getName() {
		return name;
	}

	// 改备注名: 发 roster set 给服务器; 新名字随服务器的 roster push 回来, Roster 换上新条目并通知
	// entriesUpdated (先改本地的话新旧条目 equalsDeep 相同, 就不会通知)
	public void setName(String name) {
		if (name != null && name.equals(this.name)) {
			return;
		}
		// Smack 3.2.1 stores the new name in this entry before it sends the packet. This version
		// leaves the field as it is, so getName() on this entry still gives the old name.
		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);
		RosterPacket.Item item = toRosterItem(this);
		item.setName(name);
		packet.addRosterItem(item);
		connection.sendPacket(packet);
	}

	public Collection<RosterGroup> getGroups() {
		List<RosterGroup> groups = new ArrayList<RosterGroup>();
		for (RosterGroup group : roster.getGroups()) {
			if (group.contains(this)) {
				groups.add(group);
			}
		}
		return Collections.unmodifiableCollection(groups);
	}

	public RosterPacket.ItemType getType() {
		return type;
	}

	public RosterPacket.ItemStatus getStatus() {
		return status;
	}

	/**
	 * 好友昵称 (vCard 的 NICKNAME)
	 */
	public String getNick() {
		return getVCard().getNickName();
	}

	/**
	 * 好友头像 URL (vCard 的 x-avatar)
	 */
	public String getAvatar() {
		return getVCard().getAvaterURL();
	}

	/**
	 * 好友心情 (vCard 的 x-mood)
	 */
	public String getMood() {
		return getVCard().getField("x-mood");
	}

	// 第一次用到时取一次好友的 vCard; 出错或超时就当空的, 不再重取; 未登录时不取, 下次再取
	private synchronized VCard getVCard() {
		if (vCard != null) {
			return vCard;
		}
		VCard card = new VCard(true);
		if (!connection.isAuthenticated()) {
			return card;
		}
		try {
			card.load(connection, user);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		vCard = card;
		return card;
	}

	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		return object instanceof RosterEntry && user.equals(((RosterEntry) object).getUser());
	}

	public boolean equalsDeep(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null || object.getClass() != getClass()) {
			return false;
		}
		RosterEntry other = (RosterEntry) object;
		return eq(name, other.name) && eq(status, other.status) && eq(type, other.type)
				&& eq(user, other.user);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	static RosterPacket.Item toRosterItem(RosterEntry entry) {
		RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
		item.setItemType(entry.getType());
		item.setItemStatus(entry.getStatus());
		for (RosterGroup group : entry.getGroups()) {
			item.addGroupName(group.getName());
		}
		return item;
	}
}
