/*
 * Keeps one shared instance that maps emoticon text codes to drawable resources, downloads named
 * pictures to external storage and recommended faces by URL to the app's files directory, and
 * caches decoded face bitmaps. Both download paths add their key to downLoadThreads before work
 * starts, so a second request for the same key is skipped while the first is listed. clear() sets
 * stop, which makes download tasks that have not yet reached the network call drop their key and
 * return. Each successful download notifies every registered listener with the URL.
 * getBitmapOfRecommendedFace returns null on a first request it had to start, and returns the
 * cached bitmap once a listener has been told and the caller asks again.
 */
package cn.com.galvevio.uc.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcPictureListener;
import cn.com.galvevio.uc.util.Constants;
import cn.com.galvevio.uc.util.FileUtils;
import cn.com.galvevio.uc.util.ImageUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class UcPictureManager {
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static UcPictureManager ucPictureManager = null;
	/**
	 * Set by clear() and reset to false by each start method, so a request made after clear()
	 * still runs.
	 */
	private boolean stop = false;
	/**
	 * Prefix for the URLs built by getUrlByPicName.
	 */
	private String urlHeader = "http://faces.example/nd/img1uc/";
	// key---face的名称，例如/tx，:),(H)等，value---LocalFaceInfo 该face对象的resId
	private Map<String, LocalFaceInfo> map_LocalFaces = new HashMap<String, LocalFaceInfo>();
	// key---face的下载地址（相应可以区分），value---相应的bmp对象
	private Map<String, Bitmap> map_RecommendFaces = new HashMap<String, Bitmap>();
	// 标识正在下载的操作
	private List<String> downLoadThreads = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Copy-on-write, so invokePictureListeners iterates a snapshot and listeners added or removed
	 * from other threads during a callback do not disturb the loop.
	 */
	private List<UcPictureListener> picListeners = new CopyOnWriteArrayList<UcPictureListener>();

	private UcPictureManager() {
		// The code map is filled at construction; getLocalFaceInfo refills it after clear() has
		// emptied it.
		createLocalFacesMap();
	}

	/**
	 * The lock around the second null check keeps two threads that both saw null from each
	 * building an instance.
	 */
	public static UcPictureManager getInstance() {
		if (ucPictureManager == null) {
			synchronized (UcPictureManager.class) {
				if (ucPictureManager == null) {
					ucPictureManager = new UcPictureManager();
				}
			}
		}
		return ucPictureManager;
	}

	/**
	 * Lookup is an exact, case-sensitive key match: "(H)" finds an entry, "(h)" returns null, as
	 * does any unknown code.
	 */
	public LocalFaceInfo getLocalFaceInfo(String value) {
		if (map_LocalFaces.size() == 0) {
			synchronized (map_LocalFaces) {
				createLocalFacesMap();
			}
		}
		return map_LocalFaces.get(value);
	}

	/**
	 * Clearing first makes a rebuild replace the entries rather than add to them; each code is
	 * both the map key and the second LocalFaceInfo argument.
	 */
	private void createLocalFacesMap() {
		map_LocalFaces.clear();
		map_LocalFaces.put(":)", new LocalFaceInfo(null, ":)", R.drawable.f029));
		map_LocalFaces.put("/tx", new LocalFaceInfo(null, "/tx", R.drawable.f019));
		map_LocalFaces.put(":d", new LocalFaceInfo(null, ":d", R.drawable.f008));
		map_LocalFaces.put("/bz", new LocalFaceInfo(null, "/bz", R.drawable.f004));
		map_LocalFaces.put(":-o", new LocalFaceInfo(null, ":-o", R.drawable.f005));
		map_LocalFaces.put("/cy", new LocalFaceInfo(null, "/cy", R.drawable.f006));
		map_LocalFaces.put("/qiao", new LocalFaceInfo(null, "/qiao", R.drawable.f007));
		map_LocalFaces.put(":(", new LocalFaceInfo(null, ":(", R.drawable.f003));
		map_LocalFaces.put("8o|", new LocalFaceInfo(null, "8o|", R.drawable.f009));
		map_LocalFaces.put(":$", new LocalFaceInfo(null, ":$", R.drawable.f010));
		map_LocalFaces.put("/love", new LocalFaceInfo(null, "/love", R.drawable.f011));
		map_LocalFaces.put("/se", new LocalFaceInfo(null, "/se", R.drawable.f012));
		map_LocalFaces.put("/$", new LocalFaceInfo(null, "/$", R.drawable.f013));
		map_LocalFaces.put("/:>", new LocalFaceInfo(null, "/:>", R.drawable.f014));
		map_LocalFaces.put("|-)", new LocalFaceInfo(null, "|-)", R.drawable.f015));
		map_LocalFaces.put("/ms", new LocalFaceInfo(null, "/ms", R.drawable.f016));
		map_LocalFaces.put("/lh", new LocalFaceInfo(null, "/lh", R.drawable.f017));
		map_LocalFaces.put("/nm", new LocalFaceInfo(null, "/nm", R.drawable.f018));
		map_LocalFaces.put("({)", new LocalFaceInfo(null, "({)", R.drawable.f002));
		map_LocalFaces.put("/qq", new LocalFaceInfo(null, "/qq", R.drawable.f020));
		map_LocalFaces.put(":'(", new LocalFaceInfo(null, ":'(", R.drawable.f021));
		map_LocalFaces.put("+o(", new LocalFaceInfo(null, "+o(", R.drawable.f022));
		map_LocalFaces.put(":@", new LocalFaceInfo(null, ":@", R.drawable.f023));
		map_LocalFaces.put(":|", new LocalFaceInfo(null, ":|", R.drawable.f024));
		map_LocalFaces.put("/sj", new LocalFaceInfo(null, "/sj", R.drawable.f025));
		map_LocalFaces.put("*-)", new LocalFaceInfo(null, "*-)", R.drawable.f026));
		map_LocalFaces.put("/ty", new LocalFaceInfo(null, "/ty", R.drawable.f027));
		map_LocalFaces.put("/tuu", new LocalFaceInfo(null, "/tuu", R.drawable.f028));
		map_LocalFaces.put("(H)", new LocalFaceInfo(null, "(H)", R.drawable.f001));
		map_LocalFaces.put("/xu", new LocalFaceInfo(null, "/xu", R.drawable.f030));
		map_LocalFaces.put("/?", new LocalFaceInfo(null, "/?", R.drawable.f031));
		map_LocalFaces.put("/yun", new LocalFaceInfo(null, "/yun", R.drawable.f032));
		map_LocalFaces.put("/88", new LocalFaceInfo(null, "/88", R.drawable.f033));
		map_LocalFaces.put("/shuai", new LocalFaceInfo(null, "/shuai", R.drawable.f034));
		map_LocalFaces.put("/zhem", new LocalFaceInfo(null, "/zhem", R.drawable.f035));
		map_LocalFaces.put("/zc", new LocalFaceInfo(null, "/zc", R.drawable.f036));
		map_LocalFaces.put(":p", new LocalFaceInfo(null, ":p", R.drawable.f037));
		map_LocalFaces.put(";)", new LocalFaceInfo(null, ";)", R.drawable.f038));
		map_LocalFaces.put("/fd", new LocalFaceInfo(null, "/fd", R.drawable.f039));
		map_LocalFaces.put("/sd", new LocalFaceInfo(null, "/sd", R.drawable.f040));
		map_LocalFaces.put("/bs", new LocalFaceInfo(null, "/bs", R.drawable.f041));
		map_LocalFaces.put("/qiang", new LocalFaceInfo(null, "/qiang", R.drawable.f044));
		map_LocalFaces.put("/ws", new LocalFaceInfo(null, "/ws", R.drawable.f043));
		map_LocalFaces.put("/shl", new LocalFaceInfo(null, "/shl", R.drawable.f042));
		map_LocalFaces.put("/boy", new LocalFaceInfo(null, "/boy", R.drawable.f045));
		map_LocalFaces.put("/girl", new LocalFaceInfo(null, "/girl", R.drawable.f046));
		map_LocalFaces.put("/jc", new LocalFaceInfo(null, "/jc", R.drawable.f047));
		map_LocalFaces.put("/gb", new LocalFaceInfo(null, "/gb", R.drawable.f048));
		map_LocalFaces.put("(#)", new LocalFaceInfo(null, "(#)", R.drawable.f049));
		map_LocalFaces.put("(u)", new LocalFaceInfo(null, "(u)", R.drawable.f050));
		map_LocalFaces.put("(w)", new LocalFaceInfo(null, "(w)", R.drawable.f051));
		map_LocalFaces.put("(S)", new LocalFaceInfo(null, "(S)", R.drawable.f052));
		map_LocalFaces.put("/zq", new LocalFaceInfo(null, "/zq", R.drawable.f053));
		map_LocalFaces.put("/cf", new LocalFaceInfo(null, "/cf", R.drawable.f054));
		map_LocalFaces.put("/dg", new LocalFaceInfo(null, "/dg", R.drawable.f055));
		map_LocalFaces.put("(L)", new LocalFaceInfo(null, "(L)", R.drawable.f056));
		map_LocalFaces.put("/lq", new LocalFaceInfo(null, "/lq", R.drawable.f057));
		map_LocalFaces.put("(F)", new LocalFaceInfo(null, "(F)", R.drawable.f058));
		map_LocalFaces.put("/lw", new LocalFaceInfo(null, "/lw", R.drawable.f059));
		map_LocalFaces.put("/mail", new LocalFaceInfo(null, "/mail", R.drawable.f060));
		map_LocalFaces.put("(K)", new LocalFaceInfo(null, "(K)", R.drawable.f061));
		map_LocalFaces.put("/pg", new LocalFaceInfo(null, "/pg", R.drawable.f062));
		map_LocalFaces.put("/xg", new LocalFaceInfo(null, "/xg", R.drawable.f063));
		map_LocalFaces.put("/kf", new LocalFaceInfo(null, "/kf", R.drawable.f064));
		map_LocalFaces.put("/@@", new LocalFaceInfo(null, "/@@", R.drawable.f065));
		map_LocalFaces.put("/xc", new LocalFaceInfo(null, "/xc", R.drawable.f066));
		map_LocalFaces.put("(@)", new LocalFaceInfo(null, "(@)", R.drawable.f067));
		map_LocalFaces.put("(&)", new LocalFaceInfo(null, "(&)", R.drawable.f068));
		map_LocalFaces.put("/zt", new LocalFaceInfo(null, "/zt", R.drawable.f069));
		map_LocalFaces.put("/bb", new LocalFaceInfo(null, "/bb", R.drawable.f070));
		map_LocalFaces.put("/hl", new LocalFaceInfo(null, "/hl", R.drawable.f071));
		map_LocalFaces.put("/%@", new LocalFaceInfo(null, "/%@", R.drawable.f072));
		map_LocalFaces.put("(*)", new LocalFaceInfo(null, "(*)", R.drawable.f073));
		map_LocalFaces.put("/xy", new LocalFaceInfo(null, "/xy", R.drawable.f074));
		map_LocalFaces.put("/ys", new LocalFaceInfo(null, "/ys", R.drawable.f075));
		map_LocalFaces.put("/ds", new LocalFaceInfo(null, "/ds", R.drawable.f076));
		map_LocalFaces.put("/dh", new LocalFaceInfo(null, "/dh", R.drawable.f077));
		map_LocalFaces.put("/dy", new LocalFaceInfo(null, "/dy", R.drawable.f078));
		map_LocalFaces.put("/yy", new LocalFaceInfo(null, "/yy", R.drawable.f079));
		map_LocalFaces.put("/dp", new LocalFaceInfo(null, "/dp", R.drawable.f080));
		map_LocalFaces.put("(O)", new LocalFaceInfo(null, "(O)", R.drawable.f081));
	}

	/**
	 * Uses the first two characters and the next two as directory levels: "abcdef.png" gives
	 * prefix + "ab/cd/abcdef.png". Null or names of four characters or fewer give null.
	 */
	private String getUrlByPicName(String picName) {
		if (picName != null && picName.length() > 4)
			return urlHeader + picName.substring(0, 2) + "/" + picName.substring(2, 4) + "/" + picName;
		else return null;
	}

	/**
	 * Returns null when the SD card can't be used; new File(null, name) in startDownLoadPicture
	 * then checks name as a bare relative path.
	 */
	public String getPicBasePath() {
		String path = null;
		if(UiUtils.SDCardCanUse()){
			path = Environment.getExternalStorageDirectory()+File.separator+Constants.PicturePath;
		}
		return path;
	}

	/**
	 * Runs on the timer thread. If clear() set stop before this ran, the name is dropped from
	 * downLoadThreads and false is returned. A failed download drops the name too, so it can be
	 * tried again; a finished name stays listed. Listeners receive the built URL, not picName.
	 */
	private boolean downLoadPictureByName(Context context, String picName) {
		boolean ret = false;
		// With no usable SD card nothing is downloaded and false is returned, but the name stays
		// in downLoadThreads, so later startDownLoadPicture calls for it do nothing.
		if (UiUtils.SDCardCanUse()) {
			File dirAnimation = new File(getPicBasePath());
			// The target directory is created before downloadFile is given it as the destination.
			if (!dirAnimation.exists()) dirAnimation.mkdirs();
			if (stop) {
				downLoadThreads.remove(picName);
				return ret;
			} else ret = FileUtils.downloadFile(getUrlByPicName(picName), getPicBasePath(), picName);
			if (ret) this.invokePictureListeners(getUrlByPicName(picName));
			else downLoadThreads.remove(picName);
		}
		return ret;
	}

	/**
	 * Starts only when the file is absent from the picture directory and the name is not already
	 * listed.
	 */
	public void startDownLoadPicture(final Context context,final String picName) {
		if (!new File(getPicBasePath(), picName).exists() && downLoadThreads.contains(picName) == false) {
			stop = false;
			// The name is listed before scheduling, so a repeat call during the 2000 ms delay is
			// skipped.
			downLoadThreads.add(picName);
			// Each download gets its own Timer; cancelling it after the single run lets its thread
			// finish.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					downLoadPictureByName(context, picName);
					timer.cancel();
				}
			}, 2000);
		}
	}

	/**
	 * Runs synchronously on the thread from startDownLoadTread. The file is saved under the app
	 * files directory using the name FileUtils takes from the URL.
	 */
	public boolean downLoadRecommendedFaceByUrl(Context context,String url) {
		boolean ret = false;
		if (stop) {
			downLoadThreads.remove(url);
		} else {
			String dir = context.getFilesDir().getPath();
			String fileName=FileUtils.getFileNameFromUrl(url);
			ret = FileUtils.downloadFile(url,dir, fileName);
			if (ret) {
				SharedPreferences set = context.getSharedPreferences("RecommendedFaces",
						Context.MODE_PRIVATE);
				// The stored URL-to-path entry is what getBitmapOfRecommendedFace reads later, so
				// afterwards it decodes the file instead of starting another download.
				set.edit().putString(url,dir+File.separator+fileName).commit();
				// Listeners run on this download thread.
				this.invokePictureListeners(url);
			} else {
				downLoadThreads.remove(url);
			}
		}
		return ret;
	}

	/**
	 * One new thread per URL not already listed. As with pictures, only the stop path and a failed
	 * download remove the URL from downLoadThreads.
	 */
	public void startDownLoadTread(final Context context,final String url) {
		if (downLoadThreads.contains(url) == false) {
			stop = false;
			downLoadThreads.add(url);
			new Thread(new Runnable() {
				public void run() {
					downLoadRecommendedFaceByUrl(context,url);
				}
			}).start();
		}
	}

	/**
	 * Checks three places in turn: the in-memory map, then the path saved in "RecommendedFaces",
	 * then, only if isDownLoad is true, a new download. An empty saved path means no download has
	 * finished.
	 */
	public Bitmap getBitmapOfRecommendedFace(Context context,String url, boolean isDownLoad) {
		if (map_RecommendFaces.containsKey(url) == false) {
			SharedPreferences set = context.getSharedPreferences("RecommendedFaces",
					Context.MODE_PRIVATE);
			String filePath=set.getString(url, "");
			if(!filePath.equals("")){
				// If decoding fails nothing is cached and no download is started, so null is
				// returned on this and every later call for that URL.
				Bitmap bm=ImageUtils.decodeFile(filePath, 72, 72);
				if(bm!=null)map_RecommendFaces.put(url, bm);
			}else if(isDownLoad){
				this.startDownLoadTread(context,url);
			}
		}
		// Null while a download is running; call again after the listener reports this URL.
		return map_RecommendFaces.get(url);
	}

	/**
	 * Duplicates are judged by equals, so the same listener is notified once per download.
	 */
	public void addPictureListener(UcPictureListener picListener) {
		if (!picListeners.contains(picListener)) picListeners.add(picListener);
	}

	public void removePictureListener(UcPictureListener picListener) {
		picListeners.remove(picListener);
	}

	/**
	 * Both download paths pass a URL here, not a bare picture name; null entries are skipped.
	 */
	public void invokePictureListeners(String picName) {
		for (UcPictureListener picListener : picListeners)
			if (picListener != null) picListener.downLoadOver(picName);
	}

	/**
	 * Neither downLoadThreads nor the saved preference paths are cleared, so recommended faces are
	 * decoded again from disk on the next request.
	 */
	public void clear() {
		stop = true;
		map_LocalFaces.clear();
		map_RecommendFaces.clear();
	}
}
