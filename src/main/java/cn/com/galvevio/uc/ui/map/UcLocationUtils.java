/*
 * Turns a device location into a PoiItem for the local user. getMyPoiItem puts the coordinates
 * into a query URL and fetches it with a synchronous HTTP GET. It then parses latitude, longitude
 * and address from the JSON reply. A null location, a non-200 status or unparseable JSON each
 * yield null.
 */
package cn.com.galvevio.uc.ui.map;

import android.location.Location;

import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.util.HttpResponseInfo;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.PoiItem;

import org.json.JSONException;
import org.json.JSONObject;

public class UcLocationUtils {

	private static String getMyLocationDetailsURL(Location location) {
		// The coordinates are added as Java's default decimal string form of the doubles.
		String url = "http://geo.example/interface/location_api.php?"
				+ "latitude=" + location.getLatitude() + "&" + "longitude="
				+ location.getLongitude();
		return url;
	}

	private static PoiItem getMyPoiItemFromJson(String json) {
		UiUtils.log("123", "json=" + json);
		try {
			JSONObject jsonObject = new JSONObject(json);

			// optDouble gives NaN for a missing or non-numeric key, and the int cast below turns
			// NaN into 0.
			double latitude = jsonObject.optDouble("latitude");
			double longitude = jsonObject.optDouble("longitude");
			String address = jsonObject.optString("address");

			// The map point takes integer microdegrees. For example, 39.9 × 1E6 gives 39900000,
			// and the cast truncates toward zero. The item carries the local user's id, the
			// nickname and the returned address.
			return new PoiItem(UcClient.getInstance()
					.getLocalUcID(), new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6)), UcClient.getInstance()
					.getMyNickName("\u6211"), address);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static PoiItem getMyPoiItem(Location location) {

		if (null == location) {
			return null;
		}

		String url = getMyLocationDetailsURL(location);
		HttpResponseInfo responseInfo = UcUtils.httpGetWithoutTGT(url);
		// Only status 200 is parsed. Any other status returns null without reading the body.
		if (responseInfo.getStatusCode() == 200) {
			return getMyPoiItemFromJson(responseInfo.getJson());
		}
		return null;
	}
}
