/*
 * Our replacement of the maker's patched Smack class org.jivesoftware.smack.packet.Presence (the
 * patched Smack can't be had), written from the app's and Smack 3.2.1's calls; not Smack's code.
 * It adds Type.invisible (sent as type="invisible", parsed back by PacketParserUtils' valueOf).
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

	private Type type = Type.available;
	private String status = null;
	private int priority = Integer.MIN_VALUE;
	private Mode mode = null;
	private String language;

	public Presence(Type type) {
		setType(type);
	}

	public Presence(Type type, String status, int priority, Mode mode) {
		setType(type);
		setStatus(status);
		setPriority(priority);
		setMode(mode);
	}

	public boolean isAvailable() {
		return type == Type.available;
	}

	public boolean isAway() {
		return type == Type.available
				&& (mode == Mode.away || mode == Mode.xa || mode == Mode.dnd);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		// A null type is stored, and toXML then writes type="null". Smack 3.2.1 throws
		// NullPointerException here.
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		if (priority < -128 || priority > 127) {
			throw new IllegalArgumentException("priority out of -128..127: " + priority);
		}
		this.priority = priority;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	private String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<presence");
		if (getXmlns() != null) {
			buf.append(" xmlns=\"").append(getXmlns()).append("\"");
		}
		if (getLanguage() != null) {
			buf.append(" xml:lang=\"").append(getLanguage()).append("\"");
		}
		if (getPacketID() != null) {
			buf.append(" id=\"").append(getPacketID()).append("\"");
		}
		if (getTo() != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
		}
		if (getFrom() != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
		}
		if (type != Type.available) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");
		if (status != null) {
			buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null && mode != Mode.available) {
			buf.append("<show>").append(mode).append("</show>");
		}
		buf.append(getExtensionsXML());
		XMPPError error = getError();
		if (error != null) {
			buf.append(error.toXML());
		}
		return buf.append("</presence>").toString();
	}

	public String toString() {
		StringBuilder buf = new StringBuilder().append(type);
		if (mode != null) {
			buf.append(": ").append(mode);
		}
		if (status != null) {
			buf.append(" (").append(status).append(")");
		}
		return buf.toString();
	}

	/**
	 * 出席类型; invisible 为隐身 (联系人看到的是离线)
	 */
	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error, invisible
	}

	public enum Mode {
		chat, available, away, xa, dnd
	}
}
