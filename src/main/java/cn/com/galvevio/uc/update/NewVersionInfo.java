package cn.com.galvevio.uc.update;

import org.json.JSONException;
import org.json.JSONObject;

public class NewVersionInfo
{
	public String version;
	public String url;
	
	public NewVersionInfo(String json)
	{
		try
		{
			JSONObject jSONObject = new JSONObject(json);
			version = jSONObject.optString("version");
			url = jSONObject.optString("url");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
}
