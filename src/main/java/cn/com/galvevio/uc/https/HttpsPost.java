/*
 * Sends a POST body over HTTPS and returns the reply text. Both constructors install the same
 * process-wide TLS defaults as HttpsGet. Only the three-argument one sets the URL, body and login
 * flag, and only it rethrows a TLS setup failure. When the login flag is set, doPostRun takes the
 * first part of the response's set-cookie header and stores it under "sessionId" in the shared
 * OperatePropertiesFile, where HttpsGet and later posts read it.
 */
package cn.com.galvevio.uc.https;

import android.util.Log;

import cn.com.galvevio.uc.util.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * 访问HTTPS网址的类
 */
public class HttpsPost {

	private String tag = "HttpsPost";
	/* 代理开关 */
	private boolean USE_PROXY = false;
	/* 网址 */
	private String url = "";
	/* 提交内容 */
	private String post = "";

	/* 是否是以登录的方式提交 */
	private boolean isLogin = true;

	/* 信任认证 */
	private MyX509TrustManager xtm;
	private MyHostnameVerifier hnv;

	private OperatePropertiesFile operatePropertiesFile;

	public HttpsPost() {

		this.xtm = new MyX509TrustManager();
		this.hnv = new MyHostnameVerifier();
		this.operatePropertiesFile = OperatePropertiesFile
				.getOperatePropertiesFile();

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			X509TrustManager[] xtmArray = new X509TrustManager[] { xtm };
			sslContext.init(null, xtmArray, new SecureRandom());

		} catch (GeneralSecurityException gse) {
			// Here the failure is only logged, so the constructor returns normally and the earlier
			// TLS defaults stay in place.
			Log.e(tag, gse.getMessage());
		}

		if (sslContext != null) {
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}

		HttpsURLConnection.setDefaultHostnameVerifier(hnv);
	}

	public HttpsPost(String uRL, String postStr, boolean isLoginFlag)
			throws Exception {

		this.xtm = new MyX509TrustManager();
		this.hnv = new MyHostnameVerifier();
		this.operatePropertiesFile = OperatePropertiesFile
				.getOperatePropertiesFile();

		url = uRL;
		post = postStr;
		isLogin = isLoginFlag;

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			X509TrustManager[] xtmArray = new X509TrustManager[] { xtm };
			sslContext.init(null, xtmArray, new SecureRandom());

		} catch (GeneralSecurityException gse) {
			Log.e(tag, gse.getMessage());
			throw new Exception(gse.getMessage());
		}

		if (sslContext != null) {
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}

		HttpsURLConnection.setDefaultHostnameVerifier(hnv);
	}

	public String doPostRun() throws Exception {

		URL theUrl;
		String retLine = "";

		try {
			URLConnection urlCon;

			if (!USE_PROXY) {

				theUrl = new URL(url);
				urlCon = theUrl.openConnection();
			} else {

				theUrl = new URL(url);
				urlCon = theUrl.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.99.60.201", 8080)));
			}

			// 1.取得保存的 sessionID
			String sessionID = operatePropertiesFile
					.getValueByPropertyName("sessionId");

			// 2.把 sessionID 拿来用
			if (sessionID != null) {
				urlCon.setRequestProperty("cookie", sessionID);
			}

			/*
			 * 发送请求
			 */
			try {
				// Output must be enabled before getOutputStream; writing a body this way also
				// makes the connection send a POST.
				urlCon.setDoInput(true);
				urlCon.setDoOutput(true);

				// 设置body
				PrintWriter out = new PrintWriter(urlCon.getOutputStream());
				out.print(post);
				out.close();
			} catch (IOException ioe) {
				// A failed write is only printed, and execution continues to the header and reply
				// reading below.
				ioe.printStackTrace();
			}

			/**
			 * 如果是以登录的方式取值， 就把登录的 sessionID 值保存下来
			 */
			if (isLogin) {

				// 一从http头部取键"set-cookie"值的方式取得 sessionID
				String cookieVal = urlCon.getHeaderField("set-cookie");

				// 二解析cookie，之后保存
				operatePropertiesFile.changeValueByPropertyName("sessionId",
						parseCookie(cookieVal));
			}

			// 接收服务器返回数据
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlCon.getInputStream()));

			String line;

			while ((line = in.readLine()) != null) {

				retLine += line;
			}

			in.close();

		} catch (MalformedURLException mue) {

			UiUtils.log("HttpsPost doPostRun", mue.getMessage());
			throw new Exception(mue.getMessage());
		} catch (IOException ioe) {

			UiUtils.log("HttpsPost doPostRun", ioe.getMessage());
			throw new Exception(ioe.getMessage());
		} catch (Exception e) {

			UiUtils.log("HttpsPost doPostRun", e.getMessage());
			throw new Exception(e.getMessage());
		}

		return retLine;
	}

	/**
	 * 解析cookie，取出第一个分号之前的部分
	 */
	private String parseCookie(String cookieStr) {

		// Returns null when the header is missing or has no ';'. For example, "sid=abc; Path=/"
		// gives "sid=abc", but a bare "sid=abc" gives null, which is then stored over the saved
		// sessionId.
		String cuki = null;

		if (cookieStr != null) {
			int last = cookieStr.indexOf(";");

			if (last >= 0) {

				cuki = cookieStr.substring(0, last);
			}
		}

		// The value is masked, so only "***" or null reaches the log.
		UiUtils.log("HttpPost", "cuki=" + (cuki != null ? "***" : null));

		return cuki;
	}

	/**
	 * byte[]數組轉化爲int，大端模式()
	 */
	public static int toInt(byte[] b, int offset) {
		// Folds bytes big-endian from offset to the end of the array: {0x01,0x02} gives 0x0102 =
		// 258. With more than four bytes, only the last four survive the shifts.
		int value = 0;
		for (int i = offset; i < b.length; i++) {
			// Shift binds tighter than &, which binds tighter than |, so this is (value << 8) |
			// (b[i] & 0xff). The mask makes byte 0x8b add 139 rather than -117.
			value = value << 8 | b[i] & 0xff;
		}
		return value;
	}

}
