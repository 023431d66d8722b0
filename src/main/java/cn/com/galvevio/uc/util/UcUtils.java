/*
 * Static helpers for the chat client. They split and build account IDs: the text after the last
 * '/' is dropped, the text from the first '@' is dropped, or a fixed domain is appended. They map
 * a sign-in name to and from an ID by turning '@' into \40. They run HTTP GET and POST calls that
 * keep the body only on status 200, and they download and decode images. They also scan text for
 * bracketed face tags and check each one against the local face table in UcPictureManager.
 */
package cn.com.galvevio.uc.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.galvevio.uc.app.UcApplication;
import cn.com.galvevio.uc.client.PicInfo;
import cn.com.galvevio.uc.client.UcPictureManager;
import cn.com.galvevio.uc.ext.TgtUpdate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * 基础工具类
 */
public class UcUtils {
	// remove Resource
	/**
	 * 
	 * 获取BareJID
	 */
	public static String getBareJID(String fullId) {
		// Null passes straight through, and lastIndexOf drops only the final segment, so "a@b/c/d"
		// becomes "a@b/c" and a string without '/' is returned unchanged.
		if (fullId != null) {
			int p = fullId.lastIndexOf('/');
			if (p != -1) {
				fullId = fullId.substring(0, p);
			}
		}
		return fullId;
	}
	/**
	 * 获取UcID（去掉@及其后的域名）
	 * */
	public static String getUcID(String fullId_or_bareId) {
		if (fullId_or_bareId != null) {
			// indexOf cuts at the first '@', so "u@x@y" gives "u"; null and strings without '@'
			// come back unchanged.
			int p = fullId_or_bareId.indexOf('@');
			if (p != -1) {
				fullId_or_bareId = fullId_or_bareId.substring(0, p);
			}
		}
		return fullId_or_bareId;
	}
	
	//------------
	/**
	 * 
	 * 
	 * 根据UcID获取friendBareJid
	 * 
	 * @param ucID
	 * */
	public static String getFriendBareJidByUCID(String ucID){
		return ucID + "@" + "uc.galvevio.com.cn";
	};
	/**
	 * 
	 * 
	 * 根据UcID获取groupBareJid
	 * 
	 * @param ucID
	 * */
	public static String getGroupBareJidByUCID(String ucID){
		return ucID + "@" + "group.uc.galvevio.com.cn";
	};
	
	//------------
	/**
	 * 
	 * 获取 UCID
	 * 
	 * @param sinaPass
	 *            sinepass
	 * @return UcID
	 * */
	public static String getWeiboIDFromSinaPass(String sinaPass) {
		return (sinaPass != null ? (isMumeric(sinaPass) ? sinaPass + "@"
				+ "uc.galvevio.com.cn" : emailEncode(sinaPass) + "@"
				+ "weibo.com") : null);
	}
	/**
	 * 
	 * 获取sinaPass
	 * @param weiboID
	 *            UcID
	 * @return sinaPass 
	 * */
	public static String getSinaPassFromWeiboID(String weiboID) {
		String sinaPass = null;
		if (weiboID != null) {
			// The uc domain is checked first and its prefix is kept as is; then the weibo.com
			// suffix is cut and \40 is decoded back to '@'; with neither suffix the whole string
			// is only decoded.
			int p = weiboID.lastIndexOf("@uc.galvevio.com.cn");
			if (p != -1) {
				sinaPass = weiboID.substring(0, p);
			} else {
				p = weiboID.lastIndexOf("@weibo.com");
				if (p != -1) {
					sinaPass = emailDecode(weiboID.substring(0, p));
				} else {
					sinaPass = emailDecode(weiboID);
				}
			}

		} else {
			sinaPass = null;
		}
		return sinaPass;
	}
	
	/**
	 * 判定字符串是否为纯数字。
	 */
	public static boolean isMumeric(String str) {
		boolean isMumeric = false;
		if (str != null) {
			// matches() needs the whole string to be digits, and '*' also lets a zero-length
			// string match; null returns false.
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(str);
			isMumeric = isNum.matches();
		}
		return isMumeric;
	}

	/**
	 * 
	 * 将sinaPass中代表域的@转换为\\40
	 * */
	public static String emailEncode(String src) {
		// String.replace works on literal text, not on a regex, so the Java literal "\\40" is the
		// three characters backslash, 4 and 0.
		return (src != null ? src.replace("@", "\\40") : src);
	}

	public static String emailDecode(String src) {
		return (src != null ? src.replace("\\40", "@") : src);
	}

	/**
	 * 
	 * 将url进行UTF-8编码
	 * */
	public static String getEncodeURL(String url){
		String encodeURL=url;
		try {
			// If encoding fails, the raw url is returned instead of an encoded one.
			encodeURL=URLEncoder.encode(url, "UTF-8");// UTF-8
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodeURL;
	}
	
	/**
	 * 不携带TGT
	 */
	public static HttpResponseInfo httpGetWithoutTGT(String urlStr) {
		// On an exception the returned object is never given a status code or body, and json stays
		// null for any non-200 status; the private client is shut down after the call.
		HttpResponseInfo rspInfo = new HttpResponseInfo();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlStr);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int rescode = httpResponse.getStatusLine().getStatusCode();
			// 200-OK
			String json = null;
			if (rescode == 200) {
				json = EntityUtils.toString(httpResponse.getEntity());
			}
			rspInfo.setStatusCode(rescode);
			rspInfo.setJson(json);
		} catch (ClientProtocolException e) {
			UiUtils.log(UcUtils.class.getSimpleName(),
					"HttpResponseInfo-ClientProtocolException:"
							+ e.getMessage());
		} catch (IOException e) {
			UiUtils.log(UcUtils.class.getSimpleName(),
					"HttpResponseInfo-IOException:" + e.getMessage());
		}
		httpClient.getConnectionManager().shutdown();
		return rspInfo;
	}
	
	/**
	 * 携带TGT
	 */
	public static HttpResponseInfo httpGetWithTGT(String urlStr) {
		HttpResponseInfo rspInfo = new HttpResponseInfo();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlStr);
		
		// 设置获取的TGT
		httpGet.addHeader("X-UC-AUTH", TgtUpdate
				.getInstance().getUcTGT());
		// 设置tgt类型
		httpGet.addHeader("X-UC-AUTH-TYPE",
				"tgt");
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int rescode = httpResponse.getStatusLine().getStatusCode();
			// 200-OK
			String json = null;
			if (rescode == 200) {
				json = EntityUtils.toString(httpResponse.getEntity());
			}
			rspInfo.setStatusCode(rescode);
			rspInfo.setJson(json);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		return rspInfo;
	}
	
	/**
	 * 使用应用共享的HttpClient提交表单（GBK编码）
	 */
	public static HttpResponseInfo httpPost(Activity activity, String urlStr,
			List<NameValuePair> params) {
		HttpResponseInfo rspInfo = new HttpResponseInfo();
		// The application-wide client is reused and is not shut down here; a new client is made
		// only when the application returns none. The activity's application must be a
		// UcApplication for the cast to work.
		HttpClient httpClient = ((UcApplication) activity.getApplication())
				.getHttpClient();
		if (httpClient == null)
			httpClient = new DefaultHttpClient();
		
		HttpPost httpPost = new HttpPost(urlStr);
		
		try {
			// The form fields are URL-encoded with the GBK charset before sending.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "GBK"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int rescode = httpResponse.getStatusLine().getStatusCode();

			// 200-OK
			String json = null;
			if (rescode == 200) {
				json = EntityUtils.toString(httpResponse.getEntity());
			}
			rspInfo.setStatusCode(rescode);
			rspInfo.setJson(json);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rspInfo;
	}
	
	/**
	 * 从URL获取Bitmap，内存不足时返回null
	 * @param faceURL 图片地址
	 * @return bm
	 */
	public static Bitmap getImageFromURL(String faceURL) {
		Bitmap bm = null;

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(faceURL);

		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// A non-200 status or an empty body returns null, and so does an OutOfMemoryError
			// while reading or decoding; decodeByteArray itself returns null for bytes it cannot
			// decode.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				byte[] b = EntityUtils.toByteArray(httpResponse.getEntity());

				if (b != null && b.length > 0) {
					bm = BitmapFactory.decodeByteArray(b, 0, b.length);
				}
			}
		} catch (ClientProtocolException e) {
			UiUtils.log(UcUtils.class.getSimpleName(),
					"getImageFromURL-ClientProtocolException:" + e.getMessage());
		} catch (IOException e) {
			UiUtils.log(UcUtils.class.getSimpleName(),
					"getImageFromURL-IOException:" + e.getMessage());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();

		return bm;

	}

	public static XmlPullParser getXmlPullParserFromXML(String xmlStr) {
		XmlPullParser xparser = null;
		// getBytes and InputStreamReader both use the platform default charset, so the text
		// decodes back as it was; the parser stays null if the factory throws.
		ByteArrayInputStream bin = new ByteArrayInputStream(xmlStr.getBytes());
		InputStreamReader in = new InputStreamReader(bin);
		try {
			xparser = XmlPullParserFactory.newInstance().newPullParser();
			xparser.setInput(in);
		} catch (XmlPullParserException e) {}
		return xparser;

	}

	/**
	 * Marks one bracket match: startIndex is the index of '[' and endIndex is one past the closing
	 * ']'.
	 */
	public static class ReplacePoint {
		public int startIndex;// 开始的位置
		public int endIndex;// 结束的位置

		public ReplacePoint(int startIndex, int endIndex) {
			super();
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}
	}

	public static String getInput(String input) {
		List<ReplacePoint> replacePointsList = new ArrayList<ReplacePoint>();
		// Matches '[', one or more characters other than ']', then ']', so a stray '[' inside, as
		// in "[a[b]", becomes part of one match.
		Pattern sinaPatten = Pattern.compile("\\[([^]]+)\\]");
		Matcher matcher = sinaPatten.matcher(input);
		while (matcher.find()) {
			ReplacePoint replacePoint = new ReplacePoint(matcher.start(),
					matcher.end());
			replacePointsList.add(replacePoint);
		}

		// 从后往前替换，避免前面的替换改变后面的位置
		int replaceSize = replacePointsList.size() - 1;
		for (int i = replaceSize; i >= 0; i--) {
			ReplacePoint replacePoint = replacePointsList.get(i);
			if (replacePoint != null) {
				String enput = input.substring(replacePoint.startIndex + 1,
						replacePoint.endIndex - 1);

				// Only tags whose inner text is a known local face are rewritten, e.g. "[smile]"
				// becomes "\t\tsmile"; unknown tags are left intact.
				if (UcPictureManager.getInstance().getLocalFaceInfo(enput) != null) {
					input = input.substring(0, replacePoint.startIndex)
							+ input.substring(replacePoint.startIndex,
									replacePoint.endIndex).replace("[", "\t\t")
									.replace("]", "")
							+ input.substring(replacePoint.endIndex);
				}
			}
		}
		return input;
	}

	public static List<PicInfo> getPicInfos(String input) {
		List<PicInfo> pInfos = new ArrayList<PicInfo>();
		List<ReplacePoint> replacePointsList = new ArrayList<ReplacePoint>();
		// The inner text here excludes both '[' and ']', so "[a[b]" yields only "[b]" and an empty
		// "[]" is never matched.
		Pattern sinaPatten = Pattern.compile("\\[([^\\[\\]]+)\\]",
				Pattern.CASE_INSENSITIVE);
		// The match offsets still index into input, because the extra space goes at the end.
		Matcher matcher = sinaPatten.matcher(input + " ");
		matcher.matches();
		while (matcher.find()) {
			ReplacePoint replacePoint = new ReplacePoint(matcher.start(),
					matcher.end());
			replacePointsList.add(replacePoint);
		}

		int replaceSize = replacePointsList.size();
		for (int i = 0; i < replaceSize; i++) {
			ReplacePoint replacePoint = replacePointsList.get(i);
			if (replacePoint != null) {
				int itemLength = 0;
				String lengthPut = input.substring(0, replacePoint.startIndex);
				// Builds a display offset from the text before the tag: a character whose
				// default-charset encoding is 1 byte counts 1, one of 3 bytes counts 2, and other
				// lengths add 0. With UTF-8, "ab中" gives 1+1+2 = 4.
				for (int s = 0; s < lengthPut.length(); s++) {
					String itemPut = lengthPut.substring(s, s + 1);
					if (itemPut.getBytes().length == 1) {
						itemLength += 1;
					} else if (itemPut.getBytes().length == 3) {
						itemLength += 2;
					}
				}
				String enput = input.substring(replacePoint.startIndex + 1,
						replacePoint.endIndex - 1);
				if (UcPictureManager.getInstance().getLocalFaceInfo(enput) != null) {
					// The end value is the offset plus the name's byte length plus 2 for the
					// brackets, so "ab中[smile]" yields start 4 and end 4+5+2 = 11.
					PicInfo picInfo=new PicInfo("1",String.valueOf(itemLength),String.valueOf(enput.getBytes().length +itemLength+2), enput);
						pInfos.add(picInfo);
				}

			}
		}
		return pInfos;
	}
}
