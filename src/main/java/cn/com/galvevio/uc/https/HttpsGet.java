/*
 * Fetches text over HTTPS in two ways. The constructor installs a TLS context built on
 * MyX509TrustManager, plus MyHostnameVerifier, as process-wide defaults for HttpsURLConnection.
 * doGetRun then opens the stored URL and attaches the session cookie that HttpsPost saved in the
 * shared OperatePropertiesFile map. It returns the body only on status 200. The static
 * httpGetWithZip works separately through an Apache HttpClient, sends auth headers, and unwraps
 * gzip either when the server declares it or when the data starts with the gzip signature.
 */
package cn.com.galvevio.uc.https;

import android.util.Log;

import cn.com.galvevio.uc.ext.TgtUpdate;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 访问HTTPS网址的类
 */
public class HttpsGet {

	private String tag = "HttpsGet";
	/* 代理开关 */
	private boolean USE_PROXY = false;
	/* 网址 */
	private String url = "";
	/* 信任认证 */
	private MyX509TrustManager xtm = new MyX509TrustManager();
	private MyHostnameVerifier hnv = new MyHostnameVerifier();

	private OperatePropertiesFile operatePropertiesFile;

	/**
	 * If the TLS context cannot be built, the error is logged and rethrown as a plain Exception,
	 * so the static defaults below are left unchanged.
	 */
	public HttpsGet(String uRL) throws Exception {

		operatePropertiesFile = OperatePropertiesFile
				.getOperatePropertiesFile();

		url = uRL;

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
			// These setters are static, so every HttpsURLConnection opened later in the process
			// uses this factory, and each new HttpsGet or HttpsPost replaces it again.
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}

		HttpsURLConnection.setDefaultHostnameVerifier(hnv);
	}

	public String doGetRun() throws Exception {

		URL theUrl;
		String retLine = "";

		try {
			HttpsURLConnection urlCon;

			if (!USE_PROXY) {
				theUrl = new URL(url);
				urlCon = (HttpsURLConnection) theUrl.openConnection();
			} else {
				theUrl = new URL(url);
				urlCon = (HttpsURLConnection) theUrl
						.openConnection(new Proxy(Proxy.Type.HTTP,
								new InetSocketAddress("10.99.60.201", 8080)));
			}

			// 1.取得保存的 sessionID
			String sessionID = operatePropertiesFile
					.getValueByPropertyName("sessionId");

			// 2.把 sessionID 拿来用
			if (sessionID != null) {
				// The value is whatever parseCookie stored after a login POST, such as "sid=abc".
				// When no login ran, or no cookie was parsed, the lookup gives null and no cookie
				// header is sent.
				urlCon.setRequestProperty("cookie", sessionID);
			}

			int responseCode = urlCon.getResponseCode();
			Log.d(tag, "responseCode===" + responseCode);

			// Any other status skips reading and returns the empty string, so callers cannot tell
			// a non-200 reply from an empty body.
			if (responseCode == HttpStatus.SC_OK) {

				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlCon.getInputStream()));

				String line;

				while ((line = in.readLine()) != null) {

					// readLine drops line terminators, so a body "a\nb" comes back as "ab".
					retLine += line;
				}

				in.close();
			}

		} catch (MalformedURLException mue) {

			// Every failure is rethrown as a bare Exception carrying only the message, without the
			// original type or cause.
			Log.e("HttpsGet doGetRun", mue.getMessage());
			throw new Exception(mue.getMessage());
		} catch (IOException ioe) {

			Log.e("HttpsGet doGetRun", ioe.getMessage());
			throw new Exception(ioe.getMessage());
		} catch (Exception e) {

			Log.e("HttpsGet doGetRun", e.getMessage());
			throw new Exception(e.getMessage());
		}

		return retLine;
	}

	/*
	 * 以get方式从url请求数据
	 */
	public static String httpGetWithZip(HttpClient httpClient, String groupid,
			String url) {
		if (null == httpClient) {
			httpClient = new DefaultHttpClient();
		}
		final HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("X-UC-AUTH", TgtUpdate.getInstance().getUcTGT());
		httpGet.addHeader("X-UC-AUTH-TYPE", "tgt");
		httpGet.addHeader("Accept-Encoding", "gzip");

		InputStream is = null;
		BufferedReader reader = null;
		String json = "";
		try {
			HttpResponse response = httpClient.execute(httpGet);
			int resultCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (null != entity) {
				byte trueHeader[] = new byte[2];
				is = entity.getContent();
				Header contentEncoding = entity.getContentEncoding();
				if (contentEncoding != null
						&& contentEncoding.getValue() != null
						&& contentEncoding.getValue().contains("gzip")) {
					is = new GZIPInputStream(is);
				} else {
					// 未声明编码时，按头两个字节判断是否为gzip数据
					BufferedInputStream bis = new BufferedInputStream(is);
					// mark(2) lets reset rewind after the two-byte peek, so the stream wrapped
					// below still starts at the first body byte.
					bis.mark(2);
					int result = bis.read(trueHeader);
					bis.reset();

					// -1 means the body is empty; the buffered stream is then used as it is and
					// yields no lines.
					if (result != -1) {
						int headerInt = UiUtils.toInt(trueHeader, 0);
						// GZIP_MAGIC is the gzip signature constant from java.util.zip; only on a
						// match is the stream decompressed.
						if (headerInt == GZIPInputStream.GZIP_MAGIC) {
							is = new GZIPInputStream(bis);
						} else {
							is = bis;
						}
					} else {
						is = bis;
					}

				}
				reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = reader.readLine()) != null) {
					json += line;
				}
			}
			// The body is read before the status is checked. On other codes the request is
			// aborted, but the body already read is still returned at the end.
			if (resultCode == HttpStatus.SC_OK) {
				return json;
			} else {
				httpGet.abort();
			}
		} catch (ClientProtocolException e) {
			// On protocol, IO or out-of-memory errors the request is aborted and whatever was read
			// so far, possibly "", is returned instead of throwing.
			httpGet.abort();
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			httpGet.abort();
			error.printStackTrace();
		} catch (IOException e) {
			httpGet.abort();
			e.printStackTrace();
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}
}
