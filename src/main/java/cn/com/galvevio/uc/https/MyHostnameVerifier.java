/*
 * Delegates every host name check for HTTPS connections to one shared
 * BrowserCompatHostnameVerifier from Apache HttpClient, adding no rules of its own.
 */
package cn.com.galvevio.uc.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * 用来对 HTTPS 网址的认证类
 */
public class MyHostnameVerifier implements HostnameVerifier {

	private static final HostnameVerifier HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		
		return HOSTNAME_VERIFIER.verify(hostname, session);
	}
}
