/*
 * Loads, caches and shows contact, own and group avatars, downloading missing ones in the
 * background. Downloaded files go under a per-account folder on external storage, and the
 * "AvaterSetting" preferences map each avatar URL to its file path. Display methods look up a URL
 * in the in-memory caches first, then in preferences and on disk. They set an online (colour) or
 * offline (grayscale) image from the presence, and may start a download. A finished download
 * records the path and notifies listeners so views can refresh. clear() empties the caches and
 * download list and makes downloads that have not yet begun fetching return without fetching.
 */
package cn.com.galvevio.uc.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcAvaterListener;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.util.FileUtils;
import cn.com.galvevio.uc.util.ImageUtils;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smackx.packet.VCard;

public class UcAvaterManager {

	private static UcAvaterManager ucAvaterManager = null;

	private FriendAvaterDownload friendAvaterDownload;

	private boolean stop = false;

	private String SDCard_RelativePath = "sina" + File.separator + "uc";
	private String Avater = "avater";

	private int maxSize_RosterAvatar = 200;
	private int maxSize_GroupAvatar = 20;
	private int maxSize_DownLoadThreads = 5;

	private AvaterInfo defaultAvatarInfo = null;
	private Drawable defaultMarker = null;

	private Map<String, AvaterInfo> map_Avatar = null;
	private Map<String, Bitmap> map_GroupAvatar = null;
	private Map<String, Drawable> map_Marker = null;
	private File file_Avatar = null;
	private List<String> downLoadThreads = null;

	private List<UcAvaterListener> avaterListeners = new CopyOnWriteArrayList<UcAvaterListener>();

	private UcAvaterManager() {

	}

	/**
	 * Creates the shared instance on first call; the lock and second null check stop two threads
	 * that race here from each building their own instance.
	 */
	public static UcAvaterManager getInstance() {
		if (ucAvaterManager == null) {
			synchronized (UcAvaterManager.class) {
				if (ucAvaterManager == null) {
					ucAvaterManager = new UcAvaterManager();
				}
			}
		}
		return ucAvaterManager;
	}

	/**
	 * Once the colour/grayscale cache holds 200 entries, new URLs are no longer decoded, so those
	 * callers get null and show the default drawables.
	 */
	private boolean isRosterAvatarMapFull() {
		return map_Avatar != null
				&& map_Avatar.size() >= maxSize_RosterAvatar ? true : false;
	}

	private boolean isGroupAvatarMapFull() {
		return map_GroupAvatar != null
				&& map_GroupAvatar.size() >= maxSize_GroupAvatar ? true : false;
	}

	/**
	 * Returns null when external storage is unusable. The trailing separator lets callers append a
	 * file name directly, as in localDir + uid.
	 */
	private String getAvaterDirPath(String myUid) {

		String dir = null;

		if (UiUtils.SDCardCanUse()) {

			dir = Environment.getExternalStorageDirectory() + File.separator
					+ SDCard_RelativePath + File.separator + myUid
					+ File.separator + Avater + File.separator;
		}

		return dir;
	}

	/**
	 * Returns true when the URL is already being downloaded or when preferences map it to a file
	 * that still exists. It also creates the in-flight list lazily, which startDownLoadTread
	 * relies on before reading its size.
	 */
	private boolean isDownLoaded(Context context, String url) {

		boolean isExist = true;

		if (downLoadThreads == null) {
			downLoadThreads = new ArrayList<String>();
		}

		if (!downLoadThreads.contains(url)) {

			SharedPreferences set = context.getSharedPreferences(
					"AvaterSetting", Context.MODE_PRIVATE);

			if (!set.getString(url, "").equals("")) {
				file_Avatar = new File(set.getString(url, ""));
				if (file_Avatar.exists()) {
					isExist = true;
				} else {
					isExist = false;
				}
			} else {
				isExist = false;
			}

		}
		return isExist;
	}

	/**
	 * Runs at most five downloads at once; extra requests are dropped rather than queued. The URL
	 * is added before the thread starts so a repeat call for the same URL is skipped while it
	 * runs.
	 */
	public synchronized void startDownLoadTread(final Context context, final String uid,
			final String url) {

		if (!isDownLoaded(context, url)
				&& (downLoadThreads.size() < maxSize_DownLoadThreads)) {

			// Reset so a download requested after clear() is not cancelled by the earlier stop
			// flag.
			stop = false;

			downLoadThreads.add(url);

			new Thread(new Runnable() {
				@Override
				public void run() {

					downLoadAvaterByUrl(context, uid, url);

					// Locks the manager because clear() may null the list concurrently.
					synchronized (UcAvaterManager.this) {
						if (downLoadThreads != null) {
							downLoadThreads.remove(url);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Runs on the calling thread and blocks for the whole download. The file is named by uid
	 * inside the logged-in user's folder. On success the URL-to-path mapping is stored and
	 * listeners are called on this same thread.
	 */
	public boolean downLoadAvaterByUrl(Context context, String uid, String url) {

		boolean flag = false;

		if (UiUtils.SDCardCanUse()) {

			String localDir = getAvaterDirPath(UcClient.getInstance()
					.getLocalUcID());
			File dir = new File(localDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			// Lets clear() cancel a download that had not yet begun fetching.
			if (stop) {
				flag = false;
			} else {
				flag = FileUtils.downloadFile(url, localDir, uid);

				if (flag) {
					SharedPreferences set = context.getSharedPreferences(
							"AvaterSetting", Context.MODE_PRIVATE);
					set.edit().putString(url, localDir + uid).commit();

					invokeAvaterListeners(uid, url);
				}
			}

		}

		return flag;
	}

	private int getResId_Online() {
		return R.drawable.uc_avatar_online;
	}

	private int getResId_Offline() {
		return R.drawable.uc_avatar_offline;
	}

	/**
	 * Builds the default online/offline pair once from the two bundled drawables and reuses it
	 * afterwards.
	 */
	public AvaterInfo getDefaultAvaterInfo(Context context) {
		if (defaultAvatarInfo == null) {
			defaultAvatarInfo = new AvaterInfo(
					ImageUtils.drawableToBitmap(context.getResources()
							.getDrawable(R.drawable.uc_avatar_online)),
					ImageUtils.drawableToBitmap(context.getResources()
							.getDrawable(R.drawable.uc_avatar_offline)));
		}
		return defaultAvatarInfo;
	}

	/**
	 * Returns null when no path is stored for the URL, external storage is unusable, the cache is
	 * full or decoding fails. On a successful decode it caches the bitmap together with its
	 * grayscale copy for offline display.
	 */
	public AvaterInfo getBitmapOfRosterAvater(Context context, String url) {

		if (map_Avatar == null) {
			map_Avatar = new HashMap<String, AvaterInfo>();
		}

		if (!map_Avatar.containsKey(url)) {

			if (UiUtils.SDCardCanUse()) {

				SharedPreferences set = context.getSharedPreferences(
						"AvaterSetting", Context.MODE_PRIVATE);

				String path = set.getString(url, "");

				if (!path.equals("")) {
					if (isRosterAvatarMapFull()) {
						return null;
					}
					Bitmap bm = ImageUtils.decodeFile(path);
					if (bm != null) {
						Bitmap bm_Offline = ImageUtils.toGrayscale(bm);
						if (bm_Offline != null) {
							map_Avatar.put(url, new AvaterInfo(bm, bm_Offline));
						}
					}

				}

			}
		}
		return map_Avatar.get(url);
	}

	/**
	 * Shows the user's own avatar. If the client is not running, the offline image is shown with
	 * no status icon. If available, the online image is shown with an away or busy badge from the
	 * presence mode. If invisible, the online image is shown with the invisible badge. Any other
	 * presence gets the offline look.
	 */
	public void setMyAvatar(Context context, ImageView iv_Avater,
			ImageView iv_Status, boolean isDownLoad) {

		Presence p = UcClient.getInstance().getMyPresence();

		String url = null;

		VCard vCard = UcClient.getInstance().getMyVCard();

		if (vCard != null) {
			url = vCard.getAvaterURL();
		}

		AvaterInfo avaterInfo = getBitmapOfRosterAvater(context, url);

		if (!UcClient.getInstance().isRunning(context)) {

			if (avaterInfo != null) {
				iv_Avater.setImageBitmap(avaterInfo.bm_Offline);
			} else {
				iv_Avater.setImageResource(R.drawable.uc_avatar_offline);
			}

			iv_Status.setImageDrawable(null);

		} else {

			if (avaterInfo != null) {
				iv_Avater.setImageBitmap(avaterInfo.bm_Online);
			} else {
				iv_Avater.setImageResource(R.drawable.uc_avatar_online);
			}

			if (p != null && p.getType().equals(Presence.Type.available)) {

				Mode mode = p.getMode();
				if (mode != null) {
					if (mode.equals(Mode.away)) {
						iv_Status.setImageResource(R.drawable.status_away);
					} else if (mode.equals(Mode.dnd)) {
						iv_Status.setImageResource(R.drawable.status_busy);
					} else {
						iv_Status.setImageDrawable(null);
					}
				} else {
					iv_Status.setImageDrawable(null);
				}

			} else if (p != null && p.getType().equals(Presence.Type.invisible)) {
				iv_Status.setImageResource(R.drawable.status_invilible);
			} else {

				if (avaterInfo != null) {
					iv_Avater.setImageBitmap(avaterInfo.bm_Offline);
				} else {
					iv_Avater.setImageResource(R.drawable.uc_avatar_offline);
				}

				iv_Status.setImageDrawable(null);

			}

		}

		// With no cached image and downloading allowed, a download is started. Otherwise the URL
		// is stored in "LOGIN_INFOS" under the key held in that file's "ID" entry.
		if (avaterInfo == null && isDownLoad) {

			startDownLoadTread(context, UcClient.getInstance().getLocalUcID(),
					url);

		} else {

			SharedPreferences settings = context.getSharedPreferences(
					"LOGIN_INFOS", Context.MODE_PRIVATE);
			settings.edit()
					.putString(settings.getString("ID", ""), url)
					.commit();

		}
	}

	/**
	 * Unlike setMyAvatar, only an unavailable presence selects the offline image. In other cases
	 * the view is changed only when a cached image exists.
	 */
	public void setMyAvater(Context context, String myAvaterURL,
			ImageView iv_Avater, boolean isDownLoad) {
		Presence p = UcClient.getInstance().getMyPresence();

		AvaterInfo avaterInfo = getBitmapOfRosterAvater(context, myAvaterURL);

		if (p != null && p.getType().equals(Presence.Type.unavailable)) {

			if (avaterInfo == null) {
				iv_Avater.setImageResource(getResId_Offline());
			} else {
				iv_Avater.setImageBitmap(avaterInfo.bm_Offline);
			}

		} else {

			if (avaterInfo != null) {
				iv_Avater.setImageBitmap(avaterInfo.bm_Online);
			}

		}

		if (avaterInfo == null && isDownLoad) {

			startDownLoadTread(context, UcClient.getInstance().getLocalUcID(),
					myAvaterURL);

		} else {
			SharedPreferences settings = context.getSharedPreferences(
					"LOGIN_INFOS", Context.MODE_PRIVATE);
			settings.edit()
					.putString(settings.getString("ID", ""),
							myAvaterURL).commit();
		}
	}

	/**
	 * When a marker bitmap cannot be built, the plain drawable is returned uncached, so the next
	 * call tries again. Bounds are set because a Drawable draws only within its bounds.
	 */
	private Drawable getDefaultMarker(Context context) {
		if (defaultMarker == null) {

			Drawable draw = context.getResources().getDrawable(
					R.drawable.uc_avatar_online);

			Bitmap bitmap = ImageUtils.getBitmapOfMarker(context,
					ImageUtils.drawableToBitmap(draw));
			if (bitmap == null) {

				draw.setBounds(0, 0, draw.getIntrinsicWidth(),
						draw.getIntrinsicHeight());
				return draw;
			}

			defaultMarker = ImageUtils.bitmapToDrawable(bitmap);
			defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(),
					defaultMarker.getIntrinsicHeight());
		}
		return defaultMarker;
	}

	/**
	 * Caches one marker drawable per URL and falls back to the default marker when no avatar image
	 * can be loaded. Bounds are reset on every call before returning.
	 */
	private Drawable getMapMarker(Context context, String uid, String url) {

		if (map_Marker == null) {
			map_Marker = new HashMap<String, Drawable>();
		}

		if (!map_Marker.containsKey(url)) {

			AvaterInfo avaterInfo = getBitmapOfRosterAvater(context, url);

			if (avaterInfo != null) {

				Bitmap bitmap = ImageUtils.getBitmapOfMarker(context,
						avaterInfo.bm_Online);
				if (bitmap != null) {

					Drawable drawable = ImageUtils.bitmapToDrawable(bitmap);
					if (drawable != null) {
						map_Marker.put(url, drawable);
					}

				}
			}
		}

		Drawable marker = map_Marker.get(url);

		if (marker == null) {
			marker = getDefaultMarker(context);
		} else {
			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());
		}
		return marker;
	}

	public Drawable getMyMapMarker(Context context) {

		String url = null;
		VCard myVCard = UcClient.getInstance().getMyVCard();
		if (myVCard != null) {
			url = myVCard.getAvaterURL();
		}

		return getMapMarker(context, UcClient.getInstance().getLocalUcID(), url);
	}

	/**
	 * Looks up the avatar URL from the roster entry built from the id; with no entry the URL stays
	 * null and the default marker is used.
	 */
	public Drawable getMapMarker(Context context, String uid) {

		String url = null;

		RosterEntry re = UcClient.getInstance().getRosterEntryByUser(
				UcUtils.getFriendBareJidByUCID(uid));
		if (re != null) {
			url = re.getAvatar();
		}

		return getMapMarker(context, uid, url);
	}

	public void setRosterAvater(Context context, RosterEntry re,
			ImageView iv_Avater, ImageView iv_Status, boolean isDownLoad) {

		Presence p = UcClient.getInstance().getPresenceOfUser(re.getUser());
		String uid = UcUtils.getUcID(re.getUser());
		String url = re.getAvatar();
		setFriendAvatar(context, p, uid, url, iv_Avater, iv_Status, isDownLoad);
	}

	public void setRosterAvater(Context context, String user, String url,
			ImageView iv_Avater, ImageView iv_Status, boolean isDownLoad) {
		Presence p = UcClient.getInstance().getPresenceOfUser(user);
		String uid = UcUtils.getUcID(user);
		setFriendAvatar(context, p, uid, url, iv_Avater, iv_Status, isDownLoad);
	}

	public void setFriendChatRosterAvater(Context context, String user,
			String url, ImageView Avater, boolean isDownload) {
		Presence p = UcClient.getInstance().getPresenceOfUser(user);
		String uid = UcUtils.getUcID(user);
		setFriendChatAvatar(context, p, uid, url, Avater, isDownload);
	}

	public void setGroupUserAvater(Context context, String groupId,
			String userUid, String url, ImageView iv_Avater,
			ImageView iv_Status, boolean isDownLoad) {
		Presence p = UcGroup.getInstance().getUserPresence(groupId, userUid);
		setFriendAvatar(context, p, userUid, url, iv_Avater, iv_Status,
				isDownLoad);
	}

	/**
	 * A resId of 0 clears the badge; a null status view is ignored.
	 */
	private void setResourceOfIvStatus(ImageView iv_Status, int resId) {
		if (iv_Status != null) {
			if (resId == 0) {
				iv_Status.setImageDrawable(null);
			} else {
				iv_Status.setImageResource(resId);
			}
		}
	}

	/**
	 * The image choice follows setMyAvatar, except that every presence other than available shows
	 * the offline look with no badge.
	 */
	public void setFriendAvatar(Context context, Presence p, String userid,
			String url, ImageView iv_Avater, ImageView iv_Status,
			boolean isDownLoad) {

		AvaterInfo avaterInfo = getBitmapOfRosterAvater(context, url);

		if (!UcClient.getInstance().isRunning(context)) {

			if (avaterInfo != null) {
				iv_Avater.setImageBitmap(avaterInfo.bm_Offline);
			} else {
				iv_Avater.setImageResource(R.drawable.uc_avatar_offline);
			}

			setResourceOfIvStatus(iv_Status, 0);

		} else {

			if (p != null && p.getType().equals(Presence.Type.available)) {

				Mode mode = p.getMode();

				if (avaterInfo != null) {
					iv_Avater.setImageBitmap(avaterInfo.bm_Online);
				} else {
					iv_Avater.setImageResource(R.drawable.uc_avatar_online);
				}

				if (mode != null) {
					if (mode.equals(Mode.away)) {
						setResourceOfIvStatus(iv_Status,
								R.drawable.status_away);
					} else if (mode.equals(Mode.dnd)) {
						setResourceOfIvStatus(iv_Status, R.drawable.status_busy);
					} else {
						setResourceOfIvStatus(iv_Status, 0);
					}
				} else {
					setResourceOfIvStatus(iv_Status, 0);
				}

			} else {

				if (avaterInfo != null) {
					iv_Avater.setImageBitmap(avaterInfo.bm_Offline);
				} else {
					iv_Avater.setImageResource(R.drawable.uc_avatar_offline);
				}

				setResourceOfIvStatus(iv_Status, 0);

			}

		}

		// The AsyncTask only calls startDownLoadTread from a background thread, which in turn
		// starts its own download thread. The field holds the most recent task.
		if (avaterInfo == null && isDownLoad) {
			friendAvaterDownload = new FriendAvaterDownload(context, userid, url);
			friendAvaterDownload
					.execute();
		}
	}

	/**
	 * Sets only the avatar image, with no status badge, and starts the download directly rather
	 * than through the AsyncTask.
	 */
	public void setFriendChatAvatar(Context context, Presence p,
			String userid, String url, ImageView Avater, boolean isDownLoad) {

		AvaterInfo avaterInfo = getBitmapOfRosterAvater(context, url);

		if (!UcClient.getInstance().isRunning(context)) {
			if (avaterInfo != null) {
				Avater.setImageBitmap(avaterInfo.bm_Offline);
			} else {
				Avater.setImageResource(R.drawable.uc_avatar_offline);
			}
		} else {
			if (p != null && p.getType().equals(Presence.Type.available)) {
				if (avaterInfo != null) {
					Avater.setImageBitmap(avaterInfo.bm_Online);
				} else {
					Avater.setImageResource(R.drawable.uc_avatar_online);
				}
			} else {
				if (avaterInfo != null) {
					Avater.setImageBitmap(avaterInfo.bm_Offline);
				} else {
					Avater.setImageResource(R.drawable.uc_avatar_offline);
				}
			}
		}
		if (avaterInfo == null && isDownLoad) {
			startDownLoadTread(context, userid, url);
		}
	}

	/**
	 * The caller passes the online state directly instead of a presence, and it is used even when
	 * the client is not running.
	 */
	public void setSeekedFriendAvatar(Context context, String userid,
			String url, ImageView iv_Avater, boolean isOnline,
			boolean isDownLoad) {

		AvaterInfo avaterInfo = getBitmapOfRosterAvater(context, url);

		if (isOnline) {
			if (avaterInfo != null) {
				iv_Avater.setImageBitmap(avaterInfo.bm_Online);
			} else {
				iv_Avater.setImageResource(R.drawable.uc_avatar_online);
			}
		} else {
			if (avaterInfo != null) {
				iv_Avater.setImageBitmap(avaterInfo.bm_Offline);
			} else {
				iv_Avater.setImageResource(R.drawable.uc_avatar_offline);
			}
		}

		if (avaterInfo == null && isDownLoad) {
			startDownLoadTread(context, userid, url);
		}
	}

	/**
	 * Shows the colour image only when it is cached; otherwise the view is left unchanged and
	 * nothing is downloaded.
	 */
	public void setManagementAvater(Context context, String url,
			ImageView iv_Avater) {

		AvaterInfo avaterInfo = getBitmapOfRosterAvater(context, url);

		if (avaterInfo != null) {
			iv_Avater.setImageBitmap(avaterInfo.bm_Online);
		}

	}

	/**
	 * Group avatars have their own cache limited to 20 bitmaps, with no grayscale copy. It returns
	 * null under the same conditions as the roster lookup.
	 */
	private Bitmap getBitmapOfGroupAvater(Context context, String url) {

		if (map_GroupAvatar == null) {
			map_GroupAvatar = new HashMap<String, Bitmap>();
		}

		if (!map_GroupAvatar.containsKey(url)) {

			if (UiUtils.SDCardCanUse()) {

				SharedPreferences set = context.getSharedPreferences(
						"AvaterSetting", Context.MODE_PRIVATE);

				String path = set.getString(url, "");

				if (!path.equals("")) {
					if (isGroupAvatarMapFull()) {
						return null;
					}
					Bitmap bm = ImageUtils.decodeFile(path);
					if (bm != null) {
						map_GroupAvatar.put(url, bm);
					}

				}

			}
		}
		return map_GroupAvatar.get(url);
	}

	public void setGroupAvater(Context context, String uid, String url,
			ImageView iv, boolean isDownLoad) {

		Bitmap bm = getBitmapOfGroupAvater(context, url);

		if (bm != null) {
			iv.setImageBitmap(bm);
		} else {
			iv.setImageResource(getResId_Online());
		}

		if (bm == null && isDownLoad) {
			startDownLoadTread(context, uid, url);
		}
	}

	/**
	 * Skips a listener already registered, so it is notified once per download.
	 */
	public void addAvaterListener(UcAvaterListener avaterListener) {
		if (!avaterListeners.contains(avaterListener)) {
			avaterListeners.add(avaterListener);
		}
	}

	public void removeAvaterListener(UcAvaterListener avaterListener) {
		avaterListeners.remove(avaterListener);
	}

	/**
	 * The copy-on-write list iterates over a snapshot, so listeners may be added or removed during
	 * dispatch from a download thread.
	 */
	public void invokeAvaterListeners(String uid, String url) {
		for (UcAvaterListener avaterListener : avaterListeners) {
			if (avaterListener != null) {
				avaterListener.avaterChanged(uid, url);
			}
		}
	}

	/**
	 * The caches and list are set to null and are recreated lazily on next use. The marker cache
	 * and default images are not touched here.
	 */
	public synchronized void clear() {

		this.stop = true;

		if (map_Avatar != null) {
			map_Avatar.clear();
			map_Avatar = null;
		}

		if (map_GroupAvatar != null) {
			map_GroupAvatar.clear();
			map_GroupAvatar = null;
		}

		if (downLoadThreads != null) {
			downLoadThreads.clear();
			downLoadThreads = null;
		}

		avaterListeners.clear();
	}

	/**
	 * Wraps startDownLoadTread in an AsyncTask. It holds the caller's context, user id and URL
	 * until the task runs.
	 */
	public class FriendAvaterDownload extends AsyncTask<Void, Integer, Void> {
		private Context context;
		private String userid;
		private String url;

		public FriendAvaterDownload(Context context, String userid, String url) {
			this.context = context;
			this.userid = userid;
			this.url = url;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			startDownLoadTread(context, userid, url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}

	}

}
