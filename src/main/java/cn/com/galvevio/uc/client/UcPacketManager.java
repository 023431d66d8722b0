package cn.com.galvevio.uc.client;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcPacketListener;
import cn.com.galvevio.uc.db.DateInfo;
import cn.com.galvevio.uc.db.MsgItem;
import cn.com.galvevio.uc.db.UcDBManager;
import cn.com.galvevio.uc.ext.SensitiveWords;
import cn.com.galvevio.uc.ext.ThirdImManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ui.recent.RecentMsgDB;
import cn.com.galvevio.uc.util.FileUtils;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.XHTMLExtension;

public class UcPacketManager {

	private static UcPacketManager ucPacketManager = null;

	// All Message listener
	private PacketListener packetListener;

	private Context context = null;
	// All open setting.
	private boolean isAcceptGroupMsg = false;
	private boolean isOpenVibrator = false;
	private boolean isMutely = false;
	private boolean isShareLocation = false;

	// Vibrator
	private Vibrator vibrator = null;
	private MediaPlayer mPlayer = null;

	// Tab
	private boolean isDisplayMainTab = false;

	private List<UcPacketListener> ucPacketListeners = new CopyOnWriteArrayList<UcPacketListener>();

	private Map<String, List<MessageInfo>> friendMessageMap = new HashMap<String, List<MessageInfo>>();
	private Map<String, List<MessageInfo>> groupMessageMap = new HashMap<String, List<MessageInfo>>();
	private Map<String, List<MessageInfo>> tempMap = new HashMap<String, List<MessageInfo>>();
	private List<String> recentList = new ArrayList<String>();

	private Map<String, Presence> presenceMap = new HashMap<String, Presence>();

	private UcPacketManager() {
	}

	public static UcPacketManager getInstance() {
		if (ucPacketManager == null) {
			synchronized (UcPacketManager.class) {
				if (ucPacketManager == null) {
					ucPacketManager = new UcPacketManager();
				}
			}
		}
		return ucPacketManager;
	}

	public void setContext(Context context) {
		this.context = context;
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void saveSettings(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	// Group message
	public void setAccessGroupMsg(boolean isAccept) {
		this.isAcceptGroupMsg = isAccept;
	}

	public void setAndSaveAccessGroupMsg(Context context, boolean isAccept) {
		this.isAcceptGroupMsg = isAccept;
		saveSettings(context, "AcceptGroupMsg", isAccept);
	}

	public boolean isAccessGroupMsg() {
		return isAcceptGroupMsg;
	}

	// Just Vibrator
	public void setOpenVibrator(boolean isOpenVibrator) {
		this.isOpenVibrator = isOpenVibrator;
	}

	public void setAndSaveOpenVibrator(Context context, boolean isOpenVibrator) {
		this.isOpenVibrator = isOpenVibrator;
		saveSettings(context, "OpenVibrator", isOpenVibrator);
	}

	public boolean isOpenVibrator() {
		return isOpenVibrator;
	}

	// Mutely
	public void setMutely(boolean isMutely) {
		this.isMutely = isMutely;
	}

	public void setAndSaveMutely(Context context, boolean isMutely) {
		this.isMutely = isMutely;
		saveSettings(context, "Mutely", isMutely);
	}

	public boolean isMutely() {
		return isMutely;
	}

	// Share Location
	public boolean isShareLocation() {
		return isShareLocation;
	}

	public void setShareLocationFromDB(Context context) {
		isShareLocation = context.getSharedPreferences("LOGIN_INFOS", Context.MODE_PRIVATE).getBoolean("ShareLocation", false);
	}

	public void setAndSaveShareLocation(Context context, boolean isShareLocation) {
		this.isShareLocation = isShareLocation;
		saveSettings(context, "ShareLocation", isShareLocation);
	}

	public List<MessageInfo> getFriendMessageList(String user) {
		return friendMessageMap.get(user) == null ? null : Collections.unmodifiableList(friendMessageMap.get(user));
	}

	public List<MessageInfo> getGroupMessageList(String user) {
		return groupMessageMap.get(user) == null ? null : Collections.unmodifiableList(groupMessageMap.get(user));
	}

	public Map<String, List<MessageInfo>> getFriendMessageMap() {
		return friendMessageMap;
	}

	public Map<String, List<MessageInfo>> getGroupMessageMap() {
		return groupMessageMap;
	}

	synchronized public void clearFriendMessage(String user) {
		if (friendMessageMap.containsKey(user)) {
			friendMessageMap.remove(user);
			invokeMessageCountChanged(getAllMessageCount());
		}
	}

	synchronized public void clearGroupMessage(String user) {
		if (groupMessageMap.containsKey(user)) {
			groupMessageMap.remove(user);
			invokeMessageCountChanged(getAllMessageCount());
		}
	}

	synchronized public void removeFriendMessage(String user) {
		friendMessageMap.remove(user);
		invokeMessageCountChanged(getAllMessageCount());
	}

	synchronized public void removeGroupMessage(String user) {
		groupMessageMap.remove(user);
		invokeMessageCountChanged(getAllMessageCount());
	}

	synchronized public int getFriendMessageCount() {
		tempMap.clear();
		tempMap.putAll(friendMessageMap);
		int count = 0;
		Iterator<?> iter = tempMap.entrySet().iterator();
		while (iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, List<MessageInfo>> entry = (java.util.Map.Entry<String, List<MessageInfo>>) iter.next();
			List<?> val = entry.getValue();
			count += val.size();
		}
		return count;
	}

	synchronized public int getGroupMessageCount() {
		tempMap.clear();
		tempMap.putAll(groupMessageMap);
		int count = 0;
		Iterator<?> iter = tempMap.entrySet().iterator();
		while (iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, List<MessageInfo>> entry = (java.util.Map.Entry<String, List<MessageInfo>>) iter.next();
			List<?> val = entry.getValue();
			count += val.size();
		}
		return count;
	}

	synchronized public int getAllMessageCount() {
		tempMap.clear();
		tempMap.putAll(friendMessageMap);
		tempMap.putAll(groupMessageMap);
		int count = 0;
		Iterator<?> iter = tempMap.entrySet().iterator();
		while (iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, List<MessageInfo>> entry = (java.util.Map.Entry<String, List<MessageInfo>>) iter.next();
			List<?> val = entry.getValue();
			count += val.size();
		}

		return getPresenceCount() + count;
	}

	public Map<String, Presence> getPresenceMap() {
		return presenceMap;
	}

	public int getPresenceCount() {
		return presenceMap.size();
	}

	synchronized public void removePresence(String id) {
		if (presenceMap.containsKey(id)) {
			presenceMap.remove(id);
			invokeMessageCountChanged(getAllMessageCount());
		}
	}

	synchronized public List<String> getRecentList() {
		return recentList;
	}

	synchronized public void addBareJidToRecentList(String bareJid) {
		synchronized (recentList) {
			if (recentList.indexOf(bareJid) != 0) {
				recentList.remove(bareJid);
				recentList.add(0, bareJid);
				invokeRecentListChanged(bareJid);
			}
		}
	}

	public void clearRecentList() {
		recentList.clear();
		invokeRecentListChanged(null);
	}

	public PacketListener getPacketListener() {
		if (packetListener == null) {
			packetListener = (new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					if (packet instanceof Message) {
						Message message = (Message) packet;

						if ((message.getBody() != null) && !message.getType().equals(Message.Type.error) && isAccept(message)) {
							addMessage(message);
						}
						invokeMessageListeners(message);

					} else if (packet instanceof Presence) {
						Presence p = (Presence) packet;

						Presence.Type type = p.getType();
						if (type.equals(Presence.Type.subscribe) | type.equals(Presence.Type.subscribed) | type.equals(Presence.Type.unsubscribed)) {
							// Add friend presence and invoke presence listener.
							invokePresenceListener(p);
						} else {
							// 第三方IM网关的presence(启动成功)只交给ThirdImManager，不是好友请求
							ThirdImManager.getInstance().ucPacketListener.processPresence(p);
						}
					}
				}
			});
		}
		return packetListener;
	}

	public void addPacketListener(UcPacketListener messageListener) {
		if (!ucPacketListeners.contains(messageListener)) {
			ucPacketListeners.add(messageListener);
		}
	}

	public void removePacketListener(UcPacketListener messageListener) {
		ucPacketListeners.remove(messageListener);
	}

	private void invokeMessageInfoListeners(MessageInfo mi) {
		for (UcPacketListener ucMessageListener : ucPacketListeners) {
			if (ucMessageListener != null) {
				ucMessageListener.processMessageInfo(mi);
			}
		}
	}

	private void invokeMessageListeners(Message message) {
		for (UcPacketListener ucMessageListener : ucPacketListeners) {
			if (ucMessageListener != null) {
				ucMessageListener.processMessage(message);
			}
		}
	}

	private void invokePresenceListener(Presence p) {
		presenceMap.put(p.getPacketID(), p);
		for (UcPacketListener ucMessageListener : ucPacketListeners) {
			if (ucMessageListener != null) {
				ucMessageListener.processPresence(p);
			}
		}
	}

	private void invokeRecentListChanged(String user) {
		for (UcPacketListener ucMessageListener : ucPacketListeners) {
			if (ucMessageListener != null) {
				ucMessageListener.recentListChanged(user);
			}
		}
	}

	private void invokeMessageCountChanged(int count) {
		for (UcPacketListener ucMessageListener : ucPacketListeners) {
			if (ucMessageListener != null) {
				ucMessageListener.messageCountChanged(count);
			}
		}
	}

	private boolean isGroupMsg(Message msg) {
		String from = msg.getFrom();
		return isGroup(from);
	}

	public boolean isGroup(String bareJid) {
		return bareJid != null && bareJid.contains("@group.uc.galvevio.com.cn");
	}

	private boolean isMyselfSended(Message msg) {
		return UcGroup.getInstance().getUserUcIdFromFullId(msg.getFrom()).equals(UcClient.getInstance().getLocalUcID());
	}

	private boolean isAccept(Message message) {
		if (isGroupMsg(message)) {
			return SensitiveWords.canSend(message.getBody(), true) && isAcceptGroupMsg;
		} else {
			return SensitiveWords.canSend(message.getBody(), false);
		}
	}

	public void setDisplayMainTab(boolean isDisplay) {
		isDisplayMainTab = isDisplay;
	}

	private void vibratorAndMusic() {
		// Logic for vibrator.
		if (isDisplayMainTab) {
			if (isOpenVibrator) {
				if (null != vibrator) {
					long[] pattern = { 0, 200, 200, 200 }; // OFF/ON
					vibrator.vibrate(pattern, -1);
				}
			}
			// Logic for music.
			boolean silent = isMutely;
			if (!silent) {
				pauseMusic();
				startMusic();
			}
		}
	}

	// Get the date info.
	private DateInfo getDataInfo(Message message) {
		Date d = null;
		DelayInformation delay = (DelayInformation) message.getExtension("x", "jabber:x:delay");
		if (delay != null) {
			d = delay.getStamp();
		}
		return new DateInfo(d);
	}

	synchronized private void addMessage(Message message) {
		DateInfo dateInfo = getDataInfo(message);
		List<PicInfo> picInfos = new ArrayList<PicInfo>();
		PacketExtension pe = message.getExtension("html", "http://jabber.org/protocol/xhtml-im");
		if (pe != null) {
			XHTMLExtension ext = (XHTMLExtension) pe;
			if (ext != null) {
				picInfos = ext.getPicInfos();
			}
		}

		if (!message.getBody().equals("")) {
			// Add to recent list
			String user = UcUtils.getBareJID(message.getFrom());
			addBareJidToRecentList(user);
			RecentMsgDB recentDB = new RecentMsgDB(context);
			recentDB.openWritableDB().insert(user, "" + Calendar.getInstance().getTimeInMillis());
			recentDB.close();

			MessageInfo mi = new MessageInfo(message, dateInfo, picInfos);
			if (isGroupMsg(message)) {
				if (groupMessageMap.containsKey(user)) {
					groupMessageMap.get(user).add(mi);
				} else {
					List<MessageInfo> list = new ArrayList<MessageInfo>();
					list.add(mi);
					groupMessageMap.put(user, list);
				}

				boolean localId = UcGroup.getInstance().getUserUcIdFromFullId(mi.message.getFrom()).equals(UcClient.getInstance().getLocalUcID());

				// Add to group message DB
				if (!localId) {
					UcDBManager.getInstance().addGroupMessage(context, mi);
				}

				if (!isMyselfSended(message)) {
					vibratorAndMusic();
				}
			} else {
				// Add MessageInfo to friend message map.
				if (friendMessageMap.containsKey(user)) {
					friendMessageMap.get(user).add(mi);
				} else {
					List<MessageInfo> list = new ArrayList<MessageInfo>();
					list.add(mi);
					friendMessageMap.put(user, list);
				}
				// Add to friend message DB
				UcDBManager.getInstance().addFriendMessage(context, mi);

				vibratorAndMusic();
			}

			invokeMessageInfoListeners(mi);
		}
	}

	public void setText(Context context, TextView tv, MsgItem msgItem) {
		if (SensitiveWords.canSend(msgItem.getBody(), true)) {
			if ((msgItem.getPicInfos() != null) && (msgItem.getPicInfos().size() > 0)) {
				setTextWithImage(context, tv, msgItem);
			} else {
				tv.setText(msgItem.getBody());
			}
		}
	}

	public void setTextWithImage(Context context, TextView tv, MsgItem msgItem) {
		// Clear all text
		tv.setText(null);

		List<TextAndImageInfo> list = getTextWithImageList(msgItem);
		for (TextAndImageInfo ti : list) {
			if (ti.getType().equals(TextAndImageInfo.Type.text)) {
				tv.append(ti.getText());
			} else if (ti.getType().equals(TextAndImageInfo.Type.image)) {
				PicInfo pi = ti.getPicInfo();
				if (pi.getType().equals("1")) {
					// For expression.
					LocalFaceInfo localFaceInfo = UcPictureManager.getInstance().getLocalFaceInfo(pi.getValue());
					if (localFaceInfo != null) {
						Drawable drawable = context.getResources().getDrawable(localFaceInfo.getDrawId());
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

						SpannableString spannable = new SpannableString(span.toString());
						spannable.setSpan(span, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						tv.append(spannable);
					}
				} else if (pi.getType().equals("3")) {
					// For recommended face.
					Bitmap bitmap = UcPictureManager.getInstance().getBitmapOfRecommendedFace(context, pi.getValue(), true);
					ImageSpan span;
					if (bitmap == null) {
						Drawable drawable = context.getResources().getDrawable(R.drawable.uc_avatar_online);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
					} else {
						span = new ImageSpan(bitmap, ImageSpan.ALIGN_BASELINE);
					}

					SpannableString spannable = new SpannableString(span.toString());
					spannable.setSpan(span, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					tv.append(spannable);
				} else if (pi.getType().equals("2")) {
					// For photo.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					UcPictureSpan ucPicSpan = new UcPictureSpan(context, pi.getValue());

					SpannableString spannable = new SpannableString("\u56FE\u7247");
					spannable.setSpan(ucPicSpan, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					tv.append(spannable);
				}
			}
		}

		tv.append(" ");
	}

	private class UcPictureSpan extends ClickableSpan {
		private File f = null;
		private String fileName = null;
		private Context context;

		public UcPictureSpan(Context context, String fileName) {
			this.context = context;
			this.fileName = fileName;
			UcPictureManager.getInstance().startDownLoadPicture(context, fileName);
		}

		@Override
		public void onClick(View widget) {
			f = new File(UcPictureManager.getInstance().getPicBasePath(), fileName);
			if (f.exists()) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f), FileUtils.getMimeTypeFromFileName(fileName));
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
				} catch (Exception e) {
				}
			} else {
				UiUtils.ucToast(context, R.string.toast_downloading_picture);
			}
		}
	}

	synchronized public List<TextAndImageInfo> getTextWithImageList(MsgItem msgItem) {
		List<TextAndImageInfo> list = new ArrayList<TextAndImageInfo>();

		String body = msgItem.getBody();

		for (int i = 0; i < msgItem.getPicInfos().size(); i++) {
			PicInfo picInfo = msgItem.getPicInfos().get(i);

			int cStart = getRealIndex(body, msgItem.getPicInfos().get(i).getStart());
			int cEnd = getRealIndex(body, msgItem.getPicInfos().get(i).getEnd());
			if (i == 0) {
				if (cStart > 0) {
					String text = body.substring(0, cStart);
					list.add(new TextAndImageInfo(text));
				}
			} else if (i > 0) {
				int bEnd = getRealIndex(body, msgItem.getPicInfos().get(i - 1).getEnd());
				if (cStart > bEnd) {
					String text = body.substring(bEnd, cStart);
					list.add(new TextAndImageInfo(text));
				}
			}

			list.add(new TextAndImageInfo(picInfo));

			if (i == msgItem.getPicInfos().size() - 1) {
				if (cEnd < body.length()) {
					String text = body.substring(cEnd);
					list.add(new TextAndImageInfo(text));
				}
				break;
			}
		}

		return list;
	}

	private int getRealIndex(String s, int i) {
		int index = s.length();

		int p = -1;
		for (int j = 0; j < s.length(); j++) {
			int unicode = s.codePointAt(j);
			String hex = Integer.toHexString(unicode);
			if (hex.length() <= 2) {
				p++;
			} else {
				p++;
				p++;
			}

			if (p >= i) {
				index = j;
				break;
			}
		}

		return index;
	}

	private void startMusic() {
		if ((mPlayer == null) && (context != null)) {
			mPlayer = MediaPlayer.create(context, R.raw.msgcome);
			mPlayer.setLooping(false);
		}

		if (mPlayer != null) {
			mPlayer.start();
		}
	}

	private void pauseMusic() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	private void stopMusic() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void clear() {
		isDisplayMainTab = false;
		ucPacketListeners.clear();
		friendMessageMap.clear();
		groupMessageMap.clear();
		presenceMap.clear();
		recentList.clear();

		stopMusic();
	}

	public class insertRecentDBFromMsg extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPostExecute(Integer ret) {
		}

		@Override
		protected void onProgressUpdate(Integer... resid) {
		}

		@Override
		protected Integer doInBackground(String... params) {
			Iterator<?> iter = tempMap.entrySet().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, List<MessageInfo>> entry = (java.util.Map.Entry<String, List<MessageInfo>>) iter.next();
				List<MessageInfo> val = entry.getValue();
				for (MessageInfo messageInfo : val) {
					// Add to recent DB
					RecentMsgDB recentDB = new RecentMsgDB(context);
					recentDB.openWritableDB().insert(UcUtils.getBareJID(messageInfo.message.getFrom()), "" + Calendar.getInstance().getTimeInMillis());
					recentDB.close();
				}
			}
			return null;
		}
	}
}
