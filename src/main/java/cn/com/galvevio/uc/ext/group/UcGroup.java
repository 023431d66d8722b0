/*
 * Keeps a process-wide cache of the local user's groups and of each group's members, filled over
 * HTTP and read by the lookup methods for names, avatars and presence. requestUcGroupList must run
 * first: it refreshes the server list via Nas, tries each server until one answers, and replaces
 * ucGroupItemMap. requestUcGroupFriendsList then walks that cached group list and, per group,
 * fetches members with the same server fallback into ucGroupMap. Both fetches send the TGT auth
 * headers and accept gzip bodies, declared or not. The maps are plain HashMaps shared through the
 * singleton, and clear() empties both.
 */
package cn.com.galvevio.uc.ext.group;

import android.content.Context;

import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ext.Nas;
import cn.com.galvevio.uc.ext.TgtUpdate;
import cn.com.galvevio.uc.util.Constants;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;

public class UcGroup {

	/**
	 * Path segments placed right after the server host when the group-list and group-member URLs
	 * are built.
	 */
	private String groupOp_GroupList = "group-list";
	private String groupOp_GroupUser = "group-user";

	/**
	 * Hold the most recently built request URL, overwritten on each server attempt and shared by
	 * every caller of the singleton.
	 */
	private String listUrl;
	private String friendsListUrl;

	private static UcGroup ucGroup = null;

	/**
	 * Keyed by the group's bare JID from UcUtils.getGroupBareJidByUCID, not by the raw group id.
	 */
	private Map<String, UcGroupItem> ucGroupItemMap = new HashMap<String, UcGroupItem>();// 所有群

	/**
	 * Keyed by the raw group id passed to requestUcGroupFriendsListById; each inner map is
	 * replaced whole on every successful member fetch.
	 */
	private Map<String, Map<String, UcGroupUserItem>> ucGroupMap = new HashMap<String, Map<String, UcGroupUserItem>>();// 群ID，群成员ID（UID），成员具体信息

	private UcGroup() {
	}

	/**
	 * Lazily creates the single instance under a class lock, so every caller reads and writes the
	 * same two caches.
	 */
	public static UcGroup getInstance() {
		if (ucGroup == null) {
			synchronized (UcGroup.class) {
				if (ucGroup == null) {
					ucGroup = new UcGroup();
				}
			}
		}
		return ucGroup;
	}

	public Map<String, UcGroupItem> getGroupItemMap() {
		return ucGroupItemMap;
	}

	public Collection<UcGroupItem> getUCGroupList() {
		return ucGroupItemMap.values();
	}

	/**
	 * Returns null, not an empty collection, for a group whose members were never fetched; the
	 * returned view is backed by the cached map.
	 */
	public Collection<UcGroupUserItem> getGroupUsers(String groupId) {
		if (ucGroupMap.containsKey(groupId))
			return ucGroupMap.get(groupId).values();
		else
			return null;
	}

	public String getGroupUserAvatarUrl(String groupId, String uid) {
		if (ucGroupMap.containsKey(groupId)) {
			UcGroupUserItem userItem = ucGroupMap.get(groupId).get(uid);
			if (userItem != null) {
				return userItem.getAvatar();
			}
		}
		return null;
	}

	/**
	 * @param groupid
	 * @param uid
	 * @return 优先显示realname，找不到再显示nickName。如果还是找不到显示uid。
	 */
	public String getNickNameOfGroupUser(String groupid, String uid) {
		String nickName;
		nickName = null;
		// Tries the realname from props first and falls back to the nickname when it is null or
		// empty; an unknown group or member skips both, so for uid "12345" the method returns
		// "12345".
		if (ucGroupMap.get(groupid) != null && ucGroupMap.get(groupid).containsKey(uid)) {
			UcGroupUserItem.UserProps props = ucGroupMap.get(groupid).get(uid).getProps();
			if (props != null) {
				nickName = props.getRealname();
			}
			if (null == nickName || "" == nickName|| nickName.equals("")) {
				nickName = ucGroupMap.get(groupid).get(uid).getNickname();
			}
		}
		if (nickName == null)
			nickName = uid;
		return nickName;
	}
	/**
	 * Returns the first run of digits in the resource, e.g. "12345android" gives "12345"; null
	 * input or a resource without digits gives "".
	 */
	private String getUidFromResource(String res){
		String uid = "";
		if(res != null){
			Pattern p = Pattern.compile("\\d+"); //合法的用户UID应该只是数字 
			Matcher m = p.matcher(res);
			if(m.find()){
				uid = m.group();
			}
		}
		
		return uid;
	}
	
	/**
	 * Only the text after the first "/" is searched, so "g@domain/12345uc" yields "12345" and an
	 * id without "/" yields "".
	 */
	public String getUserUcIdFromFullId(String fullId) {
		String id = "";
		int p = fullId.indexOf("/");
		if(p != -1){
			id = getUidFromResource(fullId.substring(p + 1));
		}
		return id;
	}

	public String getUserNickNameFromFullId(String fullId) {
		String groupid = UcUtils.getUcID(fullId);
		String id = getUserUcIdFromFullId(fullId);
		return getNickNameOfGroupUser(groupid, id);
	}
	
	/**
	 * Builds "groupid@group_Domain/uid"; callers append a client suffix to reach an occupant
	 * resource.
	 */
	public String getFullId(String groupid, String userUid){
		return groupid + "@" + Constants.group_Domain + "/" + userUid;
	}
	
	public Presence getUserPresence(String groupid, String userUid){
		Presence presence = null;
		MultiUserChat muc = MucManager.getInstance().getMuc(groupid);
		if(muc != null){
			String fullid = getInstance().getFullId(groupid, userUid);
			// Looks for the occupant under the "uc" suffix, then "android"; the result is null
			// when the group has no MultiUserChat or neither occupant is present.
			presence = muc.getOccupantPresence(fullid + "uc");
			if(presence == null){
				presence = muc.getOccupantPresence(fullid + "android");
			}
		}
		return presence;
	}

	/**
	 * The array is parsed before clear(), so a body that is not a JSON array leaves the old list
	 * intact; a bad element later stops the loop with the map partly refilled and returns Failed.
	 */
	private int setUcGroupList(String json) {
		int ret = UcRetCode.Failed;
		try {
			JSONArray jsonArray = new JSONArray(json);
			ucGroupItemMap.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
				UcGroupItem item = new UcGroupItem(jsonArray.getJSONObject(i));
				ucGroupItemMap.put(UcUtils.getGroupBareJidByUCID(item.getGroupid()), item);
			}
			ret = UcRetCode.Success;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns Failed if the server list cannot be refreshed or every server fails, and Success as
	 * soon as one server's response parses.
	 */
	public int requestUcGroupList() {
		int ret = UcRetCode.Failed;
		if (Nas.update(Nas.getGroup()) != UcRetCode.Success) {
			return ret;
		}
		for (int i = 0; i < Nas.getGroup().length(); i++) {
			try {
				listUrl = getGroupListUrl(Nas.getGroup().getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ret = requestUcGroupList(listUrl);
			if (ret == UcRetCode.Success) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Only status 200 is read and parsed; any other status or an I/O error returns Failed without
	 * touching the cache.
	 */
	private int requestUcGroupList(String url) {
		UiUtils.log(UcGroup.class.getSimpleName(),"UcGroupList-URL=" + url);
		int ret = UcRetCode.Failed;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("X-UC-AUTH", TgtUpdate.getInstance().getUcTGT());
		httpGet.addHeader("X-UC-AUTH-TYPE", "tgt");
		httpGet.addHeader("Accept-Encoding", "gzip");
		String json = "";
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);

			HttpEntity httpEntity = httpResponse.getEntity();
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			UiUtils.log(UcGroup.class.getSimpleName(),"RequestUcGroupList response code ="	+ httpResponse.getStatusLine().getStatusCode());
			if (statusCode == 200) {
				if (httpEntity != null) {
					InputStream is = httpEntity.getContent();
					Header h = httpEntity.getContentEncoding();
					// A declared gzip encoding is trusted directly; otherwise the first two bytes
					// are sniffed below.
					if (h != null && h.getValue() != null && h.getValue().contains("gzip")) {
						GZIPInputStream gis = new GZIPInputStream(is);
						is = gis;
					} else { // 出错则不会返回gzip压缩包，避免没返回gzip却也尝试进行gzip解压的情
						BufferedInputStream bis = new BufferedInputStream(is); // 多加一层
						// mark(2) and reset() let the two sniffed bytes be read again by whichever
						// stream wraps bis next.
						bis.mark(2);
						byte[] header = new byte[2];
						int result = bis.read(header);
						bis.reset();
						if (result != -1 && UiUtils.toInt(header, 0) == GZIPInputStream.GZIP_MAGIC) {
							GZIPInputStream gis = new GZIPInputStream(bis);
							is = gis;
						} else {
							is = bis;
						}
					}
					// Lines are joined without separators, which keeps JSON intact since line
					// breaks in it are only whitespace.
					BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf-8"));

					String line;

					while ((line = in.readLine()) != null) {
						json += line;
					}
					in.close();
				}
				UiUtils.log(UcGroup.class.getSimpleName(),"UcGroupList-Json=" + json);
				// An absent entity leaves json empty, so the parse fails and the method returns
				// Failed.
				ret = setUcGroupList(json);
			}
			if (statusCode != 200) {
				httpGet.abort();
			}
		} catch (ClientProtocolException e) {
			UiUtils.log(UcGroup.class.getSimpleName(),"UcGroupList-ClientProtocolException=" + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			UiUtils.log(UcGroup.class.getSimpleName(),"UcGroupList-IOException=" + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	private String getGroupListUrl(String ucserver) {
		return "http://" + ucserver + "/" + groupOp_GroupList + "/" + UcClient.getInstance().getLocalUcID();
	}

	/**
	 * The result reflects only the last group fetched; it is Failed if the client stops running,
	 * or if the group map is changed while being walked, which raises
	 * ConcurrentModificationException.
	 */
	public int requestUcGroupFriendsList(Context context, XMPPConnection xmppCon) {
		int ret = UcRetCode.Failed;
		try {
			for (UcGroupItem item : UcGroup.getInstance().getUCGroupList()) {
				if (!UcClient.getInstance().isRunning(context,xmppCon)) {
					ret = UcRetCode.Failed;
					break;
				}
				ret = requestUcGroupFriendsListById(item.getGroupid());
			}
		} catch (ConcurrentModificationException e) {
			ret = UcRetCode.Failed;
		} catch (Exception e) {
			ret = UcRetCode.Failed;
		}
		return ret;
	}

	/**
	 * Same server fallback as requestUcGroupList: the first server whose member list parses ends
	 * the loop.
	 */
	public int requestUcGroupFriendsListById(String groupid) {
		int ret = UcRetCode.Failed;
		if (Nas.update(Nas.getGroup()) != UcRetCode.Success) {
			return ret;
		}
		for (int i = 0; i < Nas.getGroup().length(); i++) {
			try {
				friendsListUrl = getGroupFriendsListUrl(groupid, Nas.getGroup().getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ret = requestUcGroupFriendsList(groupid, friendsListUrl);
			if (ret == UcRetCode.Success) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Besides I/O errors, OutOfMemoryError while reading a large body is caught and turned into
	 * Failed; the finally block closes both streams whatever happened.
	 */
	private int requestUcGroupFriendsList(String groupid, String url) {
		int ret = UcRetCode.Failed;
		HttpClient httpClient = new DefaultHttpClient();
		String json = "";
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("X-UC-AUTH", TgtUpdate.getInstance().getUcTGT());
		httpGet.addHeader("X-UC-AUTH-TYPE", "tgt");
		httpGet.addHeader("Accept-Encoding", "gzip");
		InputStream is = null;
		BufferedReader in = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			UiUtils.log(UcGroup.class.getSimpleName(),"RequestUcGroupFriendsList response code =" + httpResponse.getStatusLine().getStatusCode());
			if (statusCode == 200) {
				if (httpEntity != null) {
					is = httpEntity.getContent();
					Header h = httpEntity.getContentEncoding();
					if (h != null && h.getValue() != null
							&& h.getValue().contains("gzip")) {
						GZIPInputStream gis = new GZIPInputStream(is);
						is = gis;
					} else { // 出错则不会返回gzip压缩包，避免没返回gzip却也尝试进行gzip解压的情
						BufferedInputStream bis = new BufferedInputStream(is); // 多加一层
						bis.mark(2);
						byte[] header = new byte[2];
						int result = bis.read(header);
						bis.reset();
						if (result != -1
								&& UiUtils.toInt(header, 0) == GZIPInputStream.GZIP_MAGIC) {
							GZIPInputStream gis = new GZIPInputStream(bis);
							is = gis;
						} else {
							is = bis;
						}
					}

					in = new BufferedReader(new InputStreamReader(is, "utf-8"));

					String line;

					while ((line = in.readLine()) != null) {
						json += line;
					}
				}
				UiUtils.log(UcGroup.class.getSimpleName(),"UcGroupFriendsList-size="+json.length()+" Json=" + json);
				ret = setUcGroupFriendsList(groupid, json);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * The new member map is built off to the side and swapped in only after every element parses,
	 * so a parse error keeps the previous members; a uid repeated in the array keeps its last
	 * entry.
	 */
	private int setUcGroupFriendsList(String groupid, String json) {
		int ret = UcRetCode.Failed;
		try {
			JSONArray jsonArray = new JSONArray(json);
			 // 群去除旧成员，要不每次有成员加入，重新request用户列表
			// UserMap
			Map<String, UcGroupUserItem> ucGroupUserMap = new HashMap<String, UcGroupUserItem>();
			for (int i = 0; i < jsonArray.length(); i++) {
				UcGroupUserItem item = new UcGroupUserItem(jsonArray
						.getJSONObject(i));
				ucGroupUserMap.put(item.getUid(), item);
			}
			ucGroupMap.put(groupid, ucGroupUserMap);
			ret = UcRetCode.Success;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private String getGroupFriendsListUrl(String groupid, String ucserver) {
		return "http://" + ucserver + "/" + groupOp_GroupUser + "/" + groupid + "?uid="+ UcClient.getInstance().getLocalUcID();
	}

	public void clear() {
		ucGroupItemMap.clear();
		ucGroupMap.clear();
	}
}
