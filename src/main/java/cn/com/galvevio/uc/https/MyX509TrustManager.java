/*
 * Wraps the platform's default X509 trust manager and forwards every client and server certificate
 * check to it unchanged.
 */
package cn.com.galvevio.uc.https;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 用来对 HTTPS 服务器证书的认证类：交给系统默认的证书库验证
 */
public class MyX509TrustManager implements X509TrustManager {

	private X509TrustManager sunJSSEX509TrustManager = null;

	public MyX509TrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trust store.
			tmf.init((KeyStore) null);
			// Only the first X509TrustManager the factory returns is kept.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					sunJSSEX509TrustManager = (X509TrustManager) tm;
					break;
				}
			}
		} catch (Exception e) {
			// Any failure here leaves the delegate null. The checks below then reject every chain
			// with CertificateException, and getAcceptedIssuers returns an empty array.
			e.printStackTrace();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (sunJSSEX509TrustManager == null) {
			throw new CertificateException("no trust manager");
		}
		sunJSSEX509TrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (sunJSSEX509TrustManager == null) {
			throw new CertificateException("no trust manager");
		}
		sunJSSEX509TrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (sunJSSEX509TrustManager == null) {
			return new X509Certificate[0];
		}
		return sunJSSEX509TrustManager.getAcceptedIssuers();
	}
}
