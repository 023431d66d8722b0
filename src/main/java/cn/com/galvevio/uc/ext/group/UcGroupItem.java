/*
 * Holds one group's properties, read from a single JSON object of the group-list response; UcGroup
 * creates one per array element and keys it by the group's bare JID. All parsing happens in the
 * constructor through parseJson, and the setters allow later changes. The time field is never
 * filled from JSON and is set only through setTime. getNotice is the only accessor that rewrites
 * its value.
 */
package cn.com.galvevio.uc.ext.group;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UcGroupItem {
	private String groupid;

	private String groupname;
	private int type;
	private int subtype;
	private int subtype2;
	private int valitype;

	private String creadate;
	private String creator;
	private String avatar;
	private int members;
	private String notice;// 群公告
	private String intro;// 群简介
	private int groupPrivate;
	private int level;
	private int maxmembers;
	private String title;
	private String time;

	public UcGroupItem(JSONObject jsonObject) {
		super();
		this.parseJson(jsonObject);
	}

	/**
	 * Fields are read in a fixed order inside one try, so a missing or mistyped key throws and
	 * leaves that field and every later one at its default (null or 0); the exception is only
	 * printed, and the half-filled item is still returned to UcGroup.
	 */
	private void parseJson(JSONObject jsonObj) {
		try {
			groupid = jsonObj.getString("groupid");
			// The text is re-encoded as UTF-8 bytes and then decoded with the platform default
			// charset; notice and intro go through the same step.
			groupname = new String(jsonObj.getString("groupname").getBytes("utf-8"));
			// Numbers are read as long and narrowed to int, so values beyond the int range wrap
			// around.
			type = (int) jsonObj.getLong("type");
			subtype = (int) jsonObj.getLong("subtype");
			subtype2 = (int) jsonObj.getLong("subtype2");
			valitype = (int) jsonObj.getLong("valitype");
			avatar = jsonObj.getString("avatar");
			creadate = jsonObj.getString("creadate");
			members = (int) jsonObj.getLong("members");
			creator = jsonObj.getString("creator");
			notice = new String(jsonObj.getString("notice").getBytes("utf-8"));
			intro = new String(jsonObj.getString("intro").getBytes("utf-8"));
			// Stored from the JSON key "private", which cannot serve as a Java field name.
			groupPrivate = (int) jsonObj.getLong("private");
			level = (int) jsonObj.getLong("level");
			maxmembers = (int) jsonObj.getLong("maxmembers");
			title = jsonObj.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getTime() {
		return time;
	}
	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public int getSubtype() {
		return subtype;
	}

	public void setSubtype2(int subtype2) {
		this.subtype2 = subtype2;
	}

	public int getSubtype2() {
		return subtype2;
	}

	public void setValitype(int valitype) {
		this.valitype = valitype;
	}

	public int getValitype() {
		return valitype;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setCreadate(String creadate) {
		this.creadate = creadate;
	}

	public String getCreadate() {
		return creadate;
	}

	public void setMembers(int members) {
		this.members = members;
	}

	public int getMembers() {
		return members;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreator() {
		return creator;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public String getNotice() {
		// Both a null field and the literal text "null" read back as "", so callers never show the
		// word "null" as the notice.
		if(notice ==null||notice.equals("null")){
			return "";
		}
		return notice;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getIntro() {
		return intro;
	}

	public void setGroupPrivate(int groupPrivate) {
		this.groupPrivate = groupPrivate;
	}

	public int getGroupPrivate() {
		return groupPrivate;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setMaxmembers(int maxmembers) {
		this.maxmembers = maxmembers;
	}

	public int getMaxmembers() {
		return maxmembers;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

}
