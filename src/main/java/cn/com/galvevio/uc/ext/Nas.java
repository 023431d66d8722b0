/*
 * Holds the server addresses fetched from a name service as static state. update() downloads a
 * JSON description from a primary URL, then a secondary one, and finally falls back to the copy
 * last read from the local database; parseNasJson() spreads the fields of whichever copy is used
 * into the static getters. Callers are expected to call getJSonFromDB() before update() so the
 * fallback copy exists, and saveJSonToDB() afterwards to persist a freshly downloaded copy. After
 * every successful parse, the friends and group lists may be overwritten with fixed addresses,
 * depending on the mobile type. All state is static and unsynchronized, and it is shared by every
 * caller.
 */
package cn.com.galvevio.uc.ext;

import android.content.Context;

import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.app.UcApplication;
import cn.com.galvevio.uc.db.UcDBManager;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取NasSvc服务器IP和端口信息
 *
 */
public class Nas{
	/* Json数组示例
	 * domain   String
	 * main     String
	 * backup   JSONArray
	 * udp      JSONArray
	 * tcp      JSONArray
	 * p2p      JSONArray
	 * friends  JSONArray
	 * group    JSONArray
	 * tgt      JSONArray
	 * stat     JSONArray
	 * advert   String
	 * ucapi    String
	 */
	private static String url_UcNas = "http://nas.example";
	private static String url_UcNas2 = "http://nas2.example";
	/**
	 * Cached JSON read from the database; update() uses it only as the last fallback.
	 */
	private static String json_Back = null;
	/**
	 * JSON from the most recent successful download in this session; it stays null until a
	 * download succeeds, so saveJSonToDB() writes nothing when only the cached copy was parsed.
	 */
	private static String json_now = null;

	private static String domain = null;
	private static String main = null;
	private static String advert = null;
	private static String ucapi;

	private static JSONArray backup = null;
	private static JSONArray udp = null;
	private static JSONArray tcp = null;
	private static JSONArray p2p = null;
	private static JSONArray friends = null;
	private static JSONArray group = null;
	private static JSONArray tgt = null;
	private static JSONArray stat = null;

	/**
	 * Fixed friends and group addresses that resetNasByMobileType() substitutes.
	 */
	private static String friend_Mobile = "203.0.113.62:8080";
	private static String group_Mobile= "203.0.113.63:8080";


	/**
	 * 读取保存地址的JSON字符串
	 * @param context Context
	 */
	public static void getJSonFromDB(Context context){
		json_Back = UcDBManager.getInstance().getData(context,"nas");
		UiUtils.log("Nas", "json_Back="+json_Back);
		// Cleared so that a later save persists only a download made after this load, not an
		// earlier one.
		json_now = null;
	}

	/**
	 * 保存地址的JSON字符串
	 * @param context Context
	 */
	public static void saveJSonToDB(Context context){
		if(json_now != null){
			UcDBManager.getInstance().updateData(context,"nas", json_now);
		}
	}

	/**
	 * 参数为null时重新获取地址
	 * @param obj Object
	 * @return int
	 */
	public static int update(Object obj){
		// Any non-null argument skips all fetching and reports success with the current fields, so
		// a caller that passes an already loaded array reuses it.
		int retcode = UcRetCode.Success;
		if(obj == null){
			retcode = requestInfo(url_UcNas);
			if(retcode != UcRetCode.Success){
				retcode = requestInfo(url_UcNas2);
				if(retcode != UcRetCode.Success){
					// Both servers failed, so the cached copy is parsed again; with no cache
					// (null), parseNasJson returns Failed.
					retcode = parseNasJson(json_Back);
				}
			}
		}
		return retcode;
	}


	/**
	 * 数据请求
	 * @param url String
	 * @return UcRetCode
	 */
	private static int requestInfo(String url){
		// Stays Failed for a non-200 status, for network exceptions and for an unparsable body.
		int retcode = UcRetCode.Failed;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{
				String json = EntityUtils.toString(httpResponse.getEntity());
				UiUtils.log(Nas.class.getSimpleName(), "Nas-Json="+json);
				retcode = parseNasJson(json);
				if(retcode == UcRetCode.Success){
					// Recorded only after a full parse succeeds, so a malformed reply never
					// reaches the database.
					json_now = json;
				}
			}
		} catch (ClientProtocolException e) {
			UiUtils.log(Nas.class.getSimpleName(), "Nas request error:"+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			UiUtils.log(Nas.class.getSimpleName(), "Nas request error:"+e.getMessage());
			e.printStackTrace();
		}
		return retcode;
	}

	/**
	 * Json解析
	 * @param json String
	 * @return UcRetCode
	 */
	private static int parseNasJson(String json){
		int retcode = UcRetCode.Failed;
		if(json != null){
			try {
				// getString and getJSONArray throw on a missing or mistyped key, so every listed
				// key is required; fields set before the failing key keep their new values while
				// the method still returns Failed.
				JSONObject jsonObj = new JSONObject(json);
				setDomain(jsonObj.getString("domain"));
				setMain(jsonObj.getString("main"));
				setBackup(jsonObj.getJSONArray("backup"));
				setUdp(jsonObj.getJSONArray("udp"));
				setTcp(jsonObj.getJSONArray("tcp"));
				setP2p(jsonObj.getJSONArray("p2p"));
				setFriends(jsonObj.getJSONArray("friends"));
				setGroup(jsonObj.getJSONArray("group"));
				setTgt(jsonObj.getJSONArray("tgt"));
				setStat(jsonObj.getJSONArray("stat"));
				setAdvert(jsonObj.getString("advert"));
				setUcapi(jsonObj.getString("ucapi"));

				// Runs after friends and group are set, so the override replaces the lists the
				// server supplied.
				resetNasByMobileType();

				retcode = UcRetCode.Success;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retcode;
	}

	//中国移动用户使用固定的 friends 和 group 地址
	private static void resetNasByMobileType(){
		// For the matching mobile type, friends and group become one-element arrays holding the
		// fixed addresses; for every other type the parsed lists stay.
		if(UcApplication.getMobileType().equals(UcApplication.MobileType.ChinaMobile)){
			friends = new JSONArray();
			group = new JSONArray();
			try {
				friends.put(0, friend_Mobile);
				group.put(0, group_Mobile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	private static void setDomain(String domain) {
		Nas.domain = domain;
	}

	public static String getDomain() {
		return domain;
	}

	private static void setMain(String main) {
		Nas.main = main;
	}

	public static String getMain() {
		return main;
	}

	private static void setAdvert(String advert) {
		Nas.advert = advert;
	}

	public static String getAdvert() {
		return advert;
	}

	private static void setUcapi(String ucapi) {
		Nas.ucapi = ucapi;
	}

	public static String getUcapi() {
		return ucapi;
	}


	private static void setBackup(JSONArray backup) {
		Nas.backup = backup;
	}

	public static JSONArray getBackup() {
		return backup;
	}

	private static void setUdp(JSONArray udp) {
		Nas.udp = udp;
	}

	public static JSONArray getUdp() {
		return udp;
	}

	private static void setTcp(JSONArray tcp) {
		Nas.tcp = tcp;
	}

	public static JSONArray getTcp() {
		return tcp;
	}

	private static void setP2p(JSONArray p2p) {
		Nas.p2p = p2p;
	}

	public static JSONArray getP2p() {
		return p2p;
	}

	private static void setFriends(JSONArray friends) {
		Nas.friends = friends;
	}

	public static JSONArray getFriends() {
		return friends;
	}

	private static void setGroup(JSONArray group) {
		Nas.group = group;
	}

	public static JSONArray getGroup() {
		return group;
	}

	private static void setTgt(JSONArray tgt) {
		Nas.tgt = tgt;
	}

	public static JSONArray getTgt() {
		return tgt;
	}

	private static void setStat(JSONArray stat) {
		Nas.stat = stat;
	}

	public static JSONArray getStat() {
		return stat;
	}

}
