/*
 * Application entry point that runs three steps on creation, in this order: it sets up the crash
 * handler, records the carrier from the SIM subscriber ID, and passes the installed app version to
 * the UcClient singleton. It also hands out one HTTP client per application object, created
 * lazily.
 */
package cn.com.galvevio.uc.app;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.update.UcUpdate;
import cn.com.galvevio.uc.util.UiUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class UcApplication extends Application {
	
	public static enum MobileType{
		ChinaMobile,
		ChinaUnicom,
		ChinaTelecom,
		UnKnown
	}
	
	/**
	 * Static, so getMobileType works without the instance. It stays UnKnown until onCreate runs,
	 * and also whenever no prefix matches.
	 */
	private static MobileType mobleType = MobileType.UnKnown;

	private HttpClient httpClient = null;

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.getInstance().init();
		setMobileType();
		setVersion();
	}

	private void setVersion() {
		UcUpdate ucUpdate = new UcUpdate();
		UcClient.getInstance().setVersion(ucUpdate.getCurrentVersion(this));
	}

	private void setMobileType() {
		TelephonyManager tmclient = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId can return null, for example when there is no SIM, and the type then
		// stays UnKnown.
		String imsi = tmclient.getSubscriberId();
		if (null != imsi) {
			// Matching uses the first five digits of the ID: an ID that begins with 46001 selects
			// ChinaUnicom.
			if(imsi.startsWith("46000") || imsi.startsWith("46002")){// 中国移动
				mobleType = MobileType.ChinaMobile;
			} else if(imsi.startsWith("46001")){
				mobleType = MobileType.ChinaUnicom;
			} else if(imsi.startsWith("46003")){
				mobleType = MobileType.ChinaTelecom;
			}
		}
	}
	
	public static MobileType getMobileType(){
		return mobleType;
	}
	
	public HttpClient getHttpClient() {
		// The client is built on the first call, and the same instance is returned on every later
		// call.
		if (null == httpClient) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	@Override
	public void onLowMemory() {
		UiUtils.log(UcApplication.class.getSimpleName(), "onLowMemory()");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		UiUtils.log(UcApplication.class.getSimpleName(), "onTerminate()");
		super.onTerminate();
	}
 
}
