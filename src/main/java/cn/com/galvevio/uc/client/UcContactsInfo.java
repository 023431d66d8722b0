/*
 * Carries one contact or group entry for the recent-contacts list through the SpecItem interface:
 * its id, bare JID, nickname, avatar URL, mood and a time string. getType always reports a content
 * row. title has no setter here, so getTitle returns null unless it is assigned elsewhere in the
 * class.
 */
package cn.com.galvevio.uc.client;

import cn.com.galvevio.uc.ui.recent.SpecItem;

public class UcContactsInfo implements SpecItem {

	private String uid;
	private String bareJid;
	private String nick;
	private String avater;
	private String mood;
	private boolean isGroup;

	private DateType title;
	private LabelType lableType;
	private String time;

	public UcContactsInfo(String uid, String bareJid, String nick,
			String avater, String mood, boolean isGroup) {
		this.uid = uid;
		this.bareJid = bareJid;
		this.nick = nick;
		this.avater = avater;
		this.mood = mood;
		this.isGroup = isGroup;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setBareJid(String bareJid) {
		this.bareJid = bareJid;
	}

	public String getBareJid() {
		return bareJid;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}

	public void setAvater(String avater) {
		this.avater = avater;
	}

	public String getAvater() {
		return avater;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getMood() {
		return mood;
	}

	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public boolean isGroup() {
		return isGroup;
	}

	@Override
	public DateType getTitle() {
		return title;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String getTime() {
		return time;
	}

	/**
	 * Every instance is a content row whatever its group flag.
	 */
	@Override
	public LabelType getType() {
		return LabelType.content;
	}
}
