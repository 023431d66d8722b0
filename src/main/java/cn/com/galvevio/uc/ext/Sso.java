/*
 * Logs a user in against a single sign-on service and keeps the resulting uid and ticket in one
 * shared instance. requestByHTTP() and request() post the credentials as a GBK form, while
 * requestByHTTPS() sends them as a GBK-encoded query string through HttpsPost. Both paths parse
 * the JSON reply with Result and map its retcode into a UcReturnInfo. Each login call first resets
 * the stored credentials, so a failed attempt leaves uid and ticket null. getAuthenticationText()
 * then derives a Base64 token from whatever ticket is held.
 */
package cn.com.galvevio.uc.ext;

import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.UcReturnInfo;
import cn.com.galvevio.uc.https.HttpsPost;
import cn.com.galvevio.uc.util.FileUtils;
import cn.com.galvevio.uc.util.MD5;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用SSO接口获取uid和ticket
 *
 */
public class Sso {
	/* Return : Json string
	 * retcode  [0 : Ok, other: false]
	 * reason   string
	 * uid      string
	 * ticket   string
	 * tgt      string
	 */

	private static Sso sso = null;
	private String url_HTTP = "http://login.example/sso/login.php";
	private String url_HTTPS = "https://login.example/sso/login.php?";
	private String params = null;

	private String uid = null;
	private String username = null;
	private String password = null;
	/**
	 * Holds either the server's ticket after a successful login or, via setTicket(), an MD5 of the
	 * user name and password.
	 */
	private String ticket = null;		// md5(用户名+用户密码)

	enum ReturnType{
		META,
		TEXT,
		TEXT2
	};

	private Sso(){
		this.uid = null;
		this.username = null;
		this.password = null;
		this.ticket = null;
	}

	/**
	 * Lazily creates the single instance, locking on the class only while the field is still null.
	 */
	public static Sso getInstance(){
		if(sso == null){
			synchronized (Sso.class) {
				if(sso == null){
					sso = new Sso();
				}
			}
		}
		return sso;
	}

	private void init(String username, String password){
		this.username = username;
		this.password = password;
		uid = null;
		this.ticket = null;
	}

	public String getUid(){
		return uid;
	}

	public void setTicket(String username, String password){
		// The user name and password are joined with no separator before hashing, so "ab"+"c" and
		// "a"+"bc" give the same ticket.
		this.ticket = MD5.EncoderByMD5(username + password);
	}

	public String getTicket(){
		return ticket;
	}




	public String getAuthenticationText(){
		String authenticationText = null;
		if(ticket != null){
			// Joins the ticket, "@" and a fixed service suffix, then Base64-encodes the bytes in
			// the platform default charset; the result is null while no ticket is held.
			authenticationText = Base64.encodeBytes((ticket + "@" + "sinauc").getBytes());
		}

		return authenticationText;
	}

	/**
	 * 通过HTTP来获取Sso
	 * @param username String
	 * @param password String
	 * @return UcReturnInfo
	 */
	public UcReturnInfo requestByHTTP(String username,String password){

		return request(username,password, url_HTTP);
	}

	/**
	 * 通过HTTPS来获得Sso
	 * @param username String
	 * @param password String
	 * @return UcReturnInfo
	 */
	public UcReturnInfo requestByHTTPS(String username,String password){
		init(username, password);
		// Starts as Failed with no reason; any exception below leaves it that way.
		UcReturnInfo ucInt = new UcReturnInfo(UcRetCode.Failed,null);
		try {
			params = "entry=webuc&service=sinauc&client=app&returntype=TEXT2&username="+URLEncoder.encode(username, "GBK")+"&password="+URLEncoder.encode(password, "GBK");
			String ret = new HttpsPost(this.url_HTTPS, params, false).doPostRun();
			UiUtils.log(Sso.class.getSimpleName(), "Https ret length =" + ret.length());
			// An empty reply from HttpsPost counts as a plain failure and is not parsed.
			if(ret.equals("")){
				return ucInt;
			}
			Result result = new Result(ret);
			if(result.retcode.equals("0"))
			{
				uid = result.uid;
				ticket = result.ticket;
				ucInt.setRetcode(UcRetCode.Success);
			}else if(result.retcode.equals("1"))
			{
				ucInt.setRetcode(UcRetCode.NetError);
			}else{
				// Any other numeric retcode, for example "5", is passed through as the return code
				// together with the server's reason. A non-numeric retcode makes Integer.valueOf
				// throw, and the catch turns that into Failed.
				ucInt.setRetcode(Integer.valueOf(result.retcode));
				ucInt.setReason(result.reason);
			}

		} catch (Exception e){
			FileUtils.saveCrashFile(null, e);
			e.printStackTrace();
		}
		return ucInt;
	}

	/**
	 * 根据地址请求Sso
	 * @param username String
	 * @param password String
	 * @param url_Addr String
	 * @return UcReturnInfo
	 */
	public UcReturnInfo request(String username,String password,String url_Addr){
		init(username, password);
		UcReturnInfo ucInt = new UcReturnInfo(UcRetCode.Failed,null);
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpost = new HttpPost(url_Addr);

		List<NameValuePair> namePair = new ArrayList<NameValuePair>(6);
		namePair.add(new BasicNameValuePair("entry","webuc"));
		namePair.add(new BasicNameValuePair("service","sinauc"));
		namePair.add(new BasicNameValuePair("client","app"));
		namePair.add(new BasicNameValuePair("username",this.username));
		namePair.add(new BasicNameValuePair("password",this.password));
		// TEXT2.toString() yields the constant's name, so the form carries returntype=TEXT2,
		// matching the HTTPS query.
		namePair.add(new BasicNameValuePair("returntype",ReturnType.TEXT2.toString()));
		try {
			// Form values are encoded in GBK, as in the HTTPS variant.
			httpost.setEntity(new UrlEncodedFormEntity(namePair,"GBK"));
			HttpResponse httpResponse = httpClient.execute(httpost);
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{
				String ret = EntityUtils.toString(httpResponse.getEntity());
				UiUtils.log(Sso.class.getSimpleName(), "Http ret length =" + ret.length());
				Result result = new Result(ret);
				if(result.retcode.equals("0"))
				{
					uid = result.uid;
					ticket = result.ticket;
					ucInt.setRetcode(UcRetCode.Success);
				}else if(result.retcode.equals("1"))
				{
					ucInt.setRetcode(UcRetCode.NetError);
				}else{
					ucInt.setRetcode(Integer.valueOf(result.retcode));
					ucInt.setReason(result.reason);
				}
			}else{
				// A non-200 reply returns the HTTP status itself as the code, for example 503,
				// with no reason.
				ucInt.setRetcode(httpResponse.getStatusLine().getStatusCode());
			}
		} catch (UnsupportedEncodingException e) {
			FileUtils.saveCrashFile(null, e);
			e.printStackTrace();
		} catch (NumberFormatException e) {
			FileUtils.saveCrashFile(null, e);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			FileUtils.saveCrashFile(null, e);
			e.printStackTrace();
		} catch (IOException e) {
			FileUtils.saveCrashFile(null, e);
			e.printStackTrace();
		}
		return ucInt;
	}


	/**
	 * Json解析
	 *
	 */
	class Result{
		/**
		 * Defaults to "1", so a reply that is not valid JSON maps to NetError in the callers.
		 */
		public String retcode = "1";
		public String uid = null;
		public String ticket = null;
		public String tgt = null;
		public String reason = null;

		public Result(String Json){
			try {
				JSONObject jsonObj = new JSONObject(Json);
				// optString yields an empty string for a missing key; an empty retcode then fails
				// Integer.valueOf in the callers and ends as Failed.
				this.retcode = jsonObj.optString("retcode");
				this.reason = jsonObj.optString("reason");
				// uid, ticket and tgt are read only on success and otherwise stay null.
				if(this.retcode.equals("0")){
					this.uid = jsonObj.optString("uid");
					this.ticket = jsonObj.optString("ticket");
					this.tgt = jsonObj.optString("tgt");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
