/*
 * Copies one friend-search result from a JSON object into read-only fields.
 */
package cn.com.galvevio.uc.ui.friend;

import org.json.JSONObject;

/**
 * 查找好友的结果：{"uid","nick","avatar","gender","age","province","city","isonline"}
 */
public class SeekInfo {
	private String uid;
	private String nick;
	private String avatar;
	private String gender;// "m" 男, "f" 女
	private String age;
	private String province;
	private String city;
	private boolean isonline;

	/**
	 * Missing keys give "" (isonline false); numbers are read as their text.
	 */
	public SeekInfo(JSONObject jsonObj) {
		// Every string field ends up non-null, because optString falls back instead of returning
		// null.
		uid = jsonObj.optString("uid");
		nick = jsonObj.optString("nick");
		avatar = jsonObj.optString("avatar");
		gender = jsonObj.optString("gender");
		age = jsonObj.optString("age");
		province = jsonObj.optString("province");
		city = jsonObj.optString("city");
		// org.json's optBoolean also accepts the strings "true" and "false"; any other value, or a
		// missing key, gives false.
		isonline = jsonObj.optBoolean("isonline");
	}

	public String getUid() {
		return uid;
	}

	public String getNick() {
		return nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getGender() {
		return gender;
	}

	public String getAge() {
		return age;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public boolean isIsonline() {
		return isonline;
	}
}
