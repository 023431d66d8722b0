/*
 * Holds one chat message for display: sender uid, a child id, nick, body, day, time, stamp, an
 * avatar string, a direction flag and a list of PicInfo.
 */
package cn.com.galvevio.uc.db;

import cn.com.galvevio.uc.client.PicInfo;

import java.util.List;

public class MsgItem{
	/**
	 * Values for direction. A new item has direction 0, which is DIRECTION_FROM, until
	 * setdirection is called.
	 */
	public static final int DIRECTION_FROM = 0;
	public static final int DIRECTION_TO = 1;
	private String avater;
	private String uid;
	private String childId;
	private String nick;
	private String body;
	private String day;
	private String time;
	private String stamp;
	private int direction;
	private List<PicInfo> picInfos;
	
	/**
	 * _aid is stored as childId. avater and direction are not set here, so they stay null and 0.
	 */
	public MsgItem(String uid, String _aid, String nick, String body, String day, String time, String stamp,List<PicInfo> picInfos){
		this.uid = uid ;
		this.childId = _aid;
		this.nick = nick;
		this.body = body;
		this.day = day;
		this.time = time;
		this.stamp = stamp;
		// The list reference is kept as given, so later changes to that list show through
		// getPicInfos.
		this.picInfos = picInfos;
	}
	public void setChildId(String _aid){
		this.childId = _aid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getUid() {
		return uid;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getNick() {
		return nick;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getBody() {
		return body;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public String getDay() {
		return day;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getTime() {
		return time;
	}

	public void setPicInfos(List<PicInfo> picInfos) {
		this.picInfos = picInfos;
	}

	public List<PicInfo> getPicInfos() {
		return picInfos;
	}
	public String getStamp() {
		return stamp;
	}
	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

	public void setdirection(int direction){
		this.direction = direction;
	}

	public int getdirection(){
		return this.direction;
	}
	public String getAvater() {
		return avater;
	}
	public void setAvater(String avater) {
		this.avater = avater;
	}
	public String getChildId(){
		return childId;
	}
	
}
