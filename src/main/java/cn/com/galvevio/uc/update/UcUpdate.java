/*
 * Fetches a remote version description, compares version strings, downloads a package file and
 * starts its installation, or opens a link in a browser. getNewVersionInfo fetches with retries,
 * and needUpdate or needUpdateByBuildCode decide whether to update. downloadUpdateFile must run
 * before installNewVersion, because it sets the directory and file-name fields that install reads.
 */
package cn.com.galvevio.uc.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.com.galvevio.uc.util.FileUtils;
import cn.com.galvevio.uc.util.HttpResponseInfo;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.File;

public class UcUpdate 
{
	/**
	 * Appended to the storage root in getDownLoadDir; it ends with a separator so a file name can
	 * follow directly.
	 */
	private String relativeDir = "sina" + File.separatorChar + "uc" + File.separatorChar;
	private String localDownLoadDir = null;
	private String localFileName = null;
	
	public PackageInfo getPackageInfo(Context context)
	{
		PackageInfo pi = null;
		try
		{
			pi = context.getPackageManager()
			.getPackageInfo(context.getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return pi;
	}
	
	public String getCurrentVersion(Context context)
	{
	    String curVersion = null;
	    try
	    {
	        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        curVersion = pi.versionName;
	    }
	    catch(PackageManager.NameNotFoundException e)
	    {
	        UiUtils.log(getClass().getSimpleName(), "Get current Version failed!");
	    }
	    return curVersion;
	}
	
	private NewVersionInfo getNewVersionInfo(String versionUrl)
	{
		HttpResponseInfo rspInfo = UcUtils.httpGetWithoutTGT(versionUrl);
		// Any status other than 200 gives null, which the retry loop counts as a failed attempt.
		return (rspInfo.getStatusCode() == 200) ? new NewVersionInfo(rspInfo.getJson()) : null;
	}
	
	public NewVersionInfo getNewVersionInfo(String versionUrl, int maxTimes){
		NewVersionInfo newVerInfo = null;
		
		// Tries up to maxTimes and stops at the first reply whose JSON parsed. With maxTimes 0 or
		// less it returns null; after all failures it returns the last attempt, which may be null
		// or hold a null version.
		for (int i = 0; i < maxTimes; i++) {
			newVerInfo = getNewVersionInfo(versionUrl);
			if (newVerInfo != null && newVerInfo.version != null) {
				break;
			}
		}
		
		return newVerInfo;
	}
	
	private int getIntVersion(String version)
	{
		int intVersion = 0;
		
		if(version != null)
		{
			try
			{
				// Dots are dropped and the digits read as one number: "1.2.3" becomes 123, and
				// text that does not parse gives 0.
				String v = version.replace(".", "");
				intVersion = Integer.parseInt(v);
			}
			catch(Exception e)
			{
			}
		}
		
		return intVersion;
	}
	
	private int getBuildCode(String version)
	{
		int buildCode = 0;
		
		if(version != null)
		{
			try
			{
				String v = version.substring(6);
				buildCode = Integer.parseInt(v);
			}
			catch(Exception e)
			{
			}
		}
		
		return buildCode;
	}
	
	public boolean needUpdate(String currentVersion, String newVersion)
	{
		// Example: current "1.2.3" and new "1.2.4" give 123 and 124, so an update is needed; a new
		// version that fails to parse counts as 0 and never wins.
		return getIntVersion(newVersion) > getIntVersion(currentVersion);
	}
	
	public boolean needUpdateByBuildCode(String currentVersion, String newVersion)
	{
		return getBuildCode(newVersion) > getBuildCode(currentVersion);
	}
	
	private String getDownLoadDir()
	{
		String downLoadRootDir = null;
		
		// SD card is usable or not.
		if(!UiUtils.SDCardCanUse())
		{
			// get download cache directory
			File CacheFile = Environment.getDownloadCacheDirectory();
			downLoadRootDir = CacheFile.getPath();
		}
		else
		{
			// get external storage directory
			File SDFile = Environment.getExternalStorageDirectory();
			downLoadRootDir = SDFile.getPath();
		}

		// Avoids a doubled separator: a root such as "/mnt/sdcard" gets one inserted before
		// relativeDir, a root ending in one does not.
		if(downLoadRootDir.endsWith(File.separator))
		{
			downLoadRootDir = downLoadRootDir + relativeDir;
		}
		else
		{
			downLoadRootDir = downLoadRootDir + File.separatorChar + relativeDir;
		}
		
		return downLoadRootDir;
	}
	
	// download new version, return TRUE when download success
	public boolean downloadUpdateFile(String remoteFileUrl)
	{
		localDownLoadDir = getDownLoadDir();
		localFileName = FileUtils.getFileNameFromUrl(remoteFileUrl);
		
		File dir = new File(localDownLoadDir);
		
		// create dir if not exists
		if(!dir.exists())
		{
			// The old-file check sits in the else branch because a directory just created cannot
			// hold the file yet.
			dir.mkdirs();
		}
		// if local file exists, delete it
		else
		{
			File localFile = new File(localDownLoadDir, localFileName);
			if(localFile.exists())
			{
				localFile.delete();
			}
		}
		
		// download from remote server to local file, return
		return FileUtils.downloadFile(remoteFileUrl, localDownLoadDir, localFileName);
	}
	
	// install new version from local file
	public void installNewVersion(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uses the fields set by the last downloadUpdateFile call; before any download both are
		// null.
		intent.setDataAndType(
				Uri.fromFile(new File(localDownLoadDir, localFileName)), 
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	// update with browser
	public static void updateWithBrowser(Activity activity, String url)
	{
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(it);
	}
	
	public static String getIMEI(Context context)
	{
        // Reads the device identifier from the telephony service; the app needs the phone-state
        // permission for this call.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = tm.getDeviceId();
        return uuid;
	}
}
