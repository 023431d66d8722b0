/*
 * Parses a version-check JSON body into version and url; a missing key does not throw, and
 * unparsable text leaves both fields null.
 */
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
			JSONObject jsonObject = new JSONObject(json);
			version = jsonObject.optString("version");
			url = jsonObject.optString("url");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
}
