/*
 * Parses one group member from a JSON object into read-only fields, with an optional nested props
 * object that holds the real name.
 */
package cn.com.galvevio.uc.ext.group;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群成员：{"uid":..,"nickname":..,"avatar":..,"props":{"realname":..}}
 */
public class UcGroupUserItem {
	private String uid;
	private String nickname;
	private String avatar;
	private UserProps props = null;

	/**
	 * uid is required; the other keys may be missing (nickname then null, avatar ""; props null).
	 */
	public UcGroupUserItem(JSONObject jsonObj) throws JSONException {
		// getString throws JSONException when uid is missing, which aborts the whole item; every
		// other key is optional.
		uid = jsonObj.getString("uid");
		nickname = jsonObj.optString("nickname");
		if (nickname.equals("")) {
			nickname = null;
		}
		avatar = jsonObj.optString("avatar");
		JSONObject propsObj = jsonObj.optJSONObject("props");
		if (propsObj != null) {
			props = new UserProps(propsObj);
		}
	}

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public UserProps getProps() {
		return props;
	}

	public static class UserProps {
		private String realname;// 真实姓名

		public UserProps(JSONObject jsonObj) {
			// optString gives "" when realname is absent, so getRealname returns empty text rather
			// than null.
			realname = jsonObj.optString("realname");
		}

		public String getRealname() {
			return realname;
		}
	}
}
