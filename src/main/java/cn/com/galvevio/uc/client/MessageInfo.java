/*
 * Pairs an XMPP Message with its date and its picture list, and converts that picture list to and
 * from a JSON array string kept in ext. The constructor serialises the list once, and getPicInfos
 * parses such a string back into PicInfo objects using the same four keys.
 */
package cn.com.galvevio.uc.client;

import cn.com.galvevio.uc.db.DateInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息辅类
 *
 */
public class MessageInfo {

	public Message message=null;
	public DateInfo dateInfo=null;
	public List<PicInfo> picInfos=null;
	public String ext=null;
	
	public MessageInfo(Message message,DateInfo dateInfo,List<PicInfo> pics)
	{
		this.message=message;
		this.dateInfo=dateInfo;
		this.picInfos=pics; 
	
		// ext is computed only here, so later changes to picInfos are not reflected in it.
		ext=getPicInfosJson(pics);
	}
	
	private String getPicInfosJson(List<PicInfo> pics)
	{
		
		// A null or empty list gives a null ext, not an empty array.
		if(pics==null || pics.size()<=0)
		{
			return null;
		}
		
		StringBuffer sb=new StringBuffer();
		sb.append("[");
		for(int i=0;i<pics.size();i++)
		{
			PicInfo pi=pics.get(i); 
			// Example: one PicInfo with type 1, start 0, end 5 and value a.jpg gives
			// [{"type":"1","lStart":"0","lEnd":"5","value":"a.jpg"}]. Only value goes through
			// JSONObject.quote, which adds the quotes and escapes the characters inside it.
			sb.append("{\"type\":\""+pi.getType()+"\",\"lStart\":\""+pi.getStart()+"\",\"lEnd\":\""+pi.getEnd()+"\",\"value\":"+JSONObject.quote(pi.getValue())+"}");
			if( i < (pics.size()-1) )
			{
				sb.append(",");
			}
		}
		sb.append("]");
		
		return sb.toString();
	}

	public static List<PicInfo> getPicInfos(String str)
	{
		JSONArray json;
		try {
			// Null input, text that fails to parse, or any element that is not an object all end
			// in a null result; "[]" gives an empty list.
			if (null != str) {
				json = new JSONArray(str);
				List<PicInfo> picInfos = new ArrayList<PicInfo>();
				for (int i = 0; i < json.length(); i++) {
					PicInfo pi = getPicInfoFromJSON(json.getJSONObject(i));
					if (null != pi)
						picInfos.add(pi);
				}
				return picInfos;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static PicInfo getPicInfoFromJSON(JSONObject json)
	{
		PicInfo pi=null;
		if(json != null)
		{
			pi=new PicInfo();
			// optString turns a missing key into an empty string, so a partial object still yields
			// a PicInfo.
			pi.setType(json.optString("type"));
			pi.setStart(json.optString("lStart"));
			pi.setEnd(json.optString("lEnd"));
			pi.setValue(json.optString("value"));
		}
		return pi;
	}
}
