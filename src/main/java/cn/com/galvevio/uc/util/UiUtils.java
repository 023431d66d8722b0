/*
 * Static helpers for the client's Android UI: debug logging gated by isDebug, storage and network
 * checks, toasts, custom dialogs built on one text layout, inflated detail rows, soft-keyboard
 * control and status-bar notifications. The ongoing status notification reads the current presence
 * and vCard from the UcClient singleton, maps the presence to an icon and a status string through
 * matching branches, and sets isBackToDesk. cancelUcNotification clears that flag and all four
 * notification ids. Dialog builders return dialogs without showing them, so callers must call
 * show(). exitUC is the exception: it shows its own confirmation and, on OK, flags logout on the
 * CrashHandler, finishes the activity and logs out.
 */
package cn.com.galvevio.uc.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.app.CrashHandler;
import cn.com.galvevio.uc.client.UcClient;

import java.util.Date;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smackx.packet.VCard;

/**
 * All members are static and the mutable flags are shared by the whole process, so a change made
 * from one screen is seen by every caller.
 */
public class UiUtils {
	/**
	 * When false, log() drops every message.
	 */
	public static boolean isDebug = false;
	public static boolean isLogPacket = false;
	private static String TAG = "SinaUC";
	/**
	 * Set true after the ongoing notification is posted and false by cancelUcNotification, so it
	 * tracks whether that notification is up.
	 */
	public static boolean isBackToDesk = false;
	/**
	 * Checked at the start of startUcNotification; when false, no ongoing notification is posted
	 * and isBackToDesk is left unchanged.
	 */
	public static boolean isStartNotification = true;
	/**
	 * Notification ids: posting again with the same id replaces the earlier notification of that
	 * kind instead of adding another, and cancelUcNotification cancels all four.
	 */
	public static int UC_NOTIFICATION = 0;
	public static int FriendMsg_NOTIFICATION = 1;
	public static int GroupMsg_NOTIFICATION = 2;
	public static int SystemMsg_NOTIFICATION = 3;
	/**
	 * Integer codes 9 to 25, each a distinct value; none of them is read within this class.
	 */
	public static int Flush_View = 9;
	public static int Flush_Picture = 10;
	public static int Flush_Avater = 11;
	public static int Flush_Presence = 12;
	public static int Flush_MessageView = 13;
	public static int Error_LoginAnther = 14;
	public static int Error_NetWork = 15;
	public static int ExitUC = 16;
	public static int ReLogin = 17;
	public static int IsReLogining = 18;
	public static int ReLoginSuccess = 19;
	public static int JoinGroupSuccess = 20;
	public static int DataChanged = 21;
	public static int EntriesUpdated = 22;
	public static int DoIniting = 23;
	public static int EntriesAdded = 24;
	public static int EntriesDeleted = 25;
	/**
	 * The message is prefixed with the caller-supplied class name in brackets, e.g. log("Chat",
	 * "sent") writes "[Chat] sent" under the fixed tag.
	 */
	public static void log(String className, String info) {
		if (isDebug) {
			Log.d(TAG, "[" + className + "] " + info);
		}
	}

	public static boolean SDCardCanUse() {
		boolean can = true;

		String status = Environment.getExternalStorageState();
		// Only the fully mounted state counts; a read-only mount or a removed card both give
		// false.
		if (!status.equals(Environment.MEDIA_MOUNTED)) {

			can = false;

			log(UcUtils.class.getSimpleName(), "No SDCard!");
		}

		return can;
	}

	public static boolean haveActiveNetWork(Context context) {
		ConnectivityManager mConnMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetWorkInfo = mConnMgr.getActiveNetworkInfo();
		// A non-null active NetworkInfo is enough; whether that network is actually connected is
		// not checked.
		return (activeNetWorkInfo != null);
	}

	public static void ucToast(Context context, String info) {
		// A null context silently skips the toast rather than throwing.
		if(context != null)
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	public static void ucToast(Context context, int infoId) {
		if(context != null)
		Toast.makeText(context, infoId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds, wires and shows the exit confirmation. Cancel only dismisses, and the dialog can
	 * also be cancelled with the back key.
	 */
	public static void exitUC(final Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_CustomDialog);
		dialog.setContentView(R.layout.custom_dialog_text);
		dialog.setCancelable(true);
		TextView tv_Title = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogTitle);
		TextView tv_Message = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogMessage);
		Button bt_Ok = (Button) dialog
				.findViewById(R.id.bt_ok_TextCustomDialog);
		Button bt_Cancel = (Button) dialog
				.findViewById(R.id.bt_cancel_TextCustomDialog);
		tv_Title.setText(R.string.exit);
		tv_Message.setText(R.string.info_exit_notice);
		bt_Ok.setText(R.string.ok);
		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The logout flag is set on the crash handler first, then the dialog closes, the
				// activity finishes and UcClient logs out, so the flag is already in place while
				// logout runs.
				CrashHandler.getInstance().setIsLogoutStatus(true);
				dialog.dismiss();
				activity.finish();
				UcClient.getInstance().logout(activity);
			}
		};
		bt_Ok.setOnClickListener(okListener);
		bt_Cancel.setOnClickListener(getCancelListener(dialog));
		dialog.show();
	}

	/**
	 * Maps a presence to a status-bar icon using the same branches as getStatusResId, so the icon
	 * and the status text agree; a change to one mapping needs the same change in the other.
	 */
	private static int getIconId(Presence p) {
		int icon = R.drawable.uc_avatar_online;
		// Null means no presence is known and gives the offline icon. For an available type, a
		// null or available mode gives online, away gives away and dnd gives busy; modes or types
		// matched by no branch keep the initial online value.
		if (p == null) {
			icon = R.drawable.uc_offline;
		} else {
			Type type = p.getType();
			Mode mode = p.getMode();

			if (type.equals(Type.available)) {
				if (mode == null || mode.equals(Mode.available)) {
					icon = R.drawable.uc_avatar_online;
				} else if (mode.equals(Mode.away)) {
					icon = R.drawable.uc_away;
				} else if (mode.equals(Mode.dnd)) {
					icon = R.drawable.uc_busy;
				}
			} else if (type.equals(Type.invisible)) {
				icon = R.drawable.uc_invilible;
			}
		}
		return icon;
	}

	/**
	 * Returns a string resource id for the presence with the same mapping as getIconId, e.g. an
	 * available presence with mode away gives status_away, and null gives status_offline.
	 */
	public static int getStatusResId(Presence p) {
		int status = R.string.status_online;
		if (p == null) {
			status = R.string.status_offline;
		} else {
			Type type = p.getType();
			Mode mode = p.getMode();

			if (type.equals(Type.available)) {
				if (mode == null || mode.equals(Mode.available)) {
					status = R.string.status_online;
				} else if (mode.equals(Mode.away)) {
					status = R.string.status_away;
				} else if (mode.equals(Mode.dnd)) {
					status = R.string.status_busy;
				}
			} else if (type.equals(Type.invisible)) {
				status = R.string.status_invilible;
			}
		}
		return status;
	}

	/**
	 * Builds the suffix for the notification title: the vCard nickname if it is non-empty,
	 * otherwise the local id, otherwise an empty string. For example, nickname Tom gives " (Tom)".
	 */
	private static String getNick() {
		VCard vCard = UcClient.getInstance().getMyVCard();
		if (vCard != null && vCard.getNickName() != null
				&& !vCard.getNickName().equals("")) {
			return " (" + vCard.getNickName() + ")";
		} else if (UcClient.getInstance().getLocalUcID() != null) {
			return " (" + UcClient.getInstance().getLocalUcID() + ")";
		}
		return "";
	}

	/**
	 * Local clock time with the minutes zero-padded but not the hours: 9:05 gives "9:05" and 14:07
	 * gives "14:07".
	 */
	private static String getHoursAndMinutes() {
		Date d = new Date();
		return d.getHours() + ":"
				+ (d.getMinutes() < 10 ? ("0" + d.getMinutes())
						: d.getMinutes());
	}

	/**
	 * Takes an Activity because the content intent reuses that activity's own launching intent, so
	 * tapping the notification returns to it.
	 */
	public static void startUcNotification(Activity context) {
		if(!isStartNotification){
			return;
		}
		int iconId = getIconId(UcClient.getInstance().getMyPresence());
		String title = context.getString(R.string.sina_uc) + getNick();
		String text = context.getString(getStatusResId(UcClient.getInstance()
				.getMyPresence()));
		String ticker = context.getString(R.string.sina_uc_running);
		// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new intent's extras
		// instead of keeping the old ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				context.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(iconId, ticker,
				System.currentTimeMillis());
		// A custom RemoteViews layout carries the icon, title, status and posting time. The time
		// is fixed when the notification is posted and changes only when this method runs again.
		notification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.remote_view_ongoing);
		notification.contentView.setImageViewResource(R.id.imageView_OnGoing,
				iconId);
		notification.contentView.setTextViewText(R.id.textView_OnGoing_Name,
				title);
		notification.contentView.setTextViewText(R.id.textView_OnGoing_Status,
				text);
		notification.contentView.setTextViewText(R.id.textView_OnGoing_Time,
				getHoursAndMinutes());
		notification.contentIntent = contentIntent;
		// The ongoing flag keeps the user's clear-all from removing the notification, so it stays
		// until cancelUcNotification.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(UC_NOTIFICATION, notification);
		isBackToDesk = true;
	}

	/**
	 * The title is the unread count followed by a localized string, e.g. count 3 gives "3" plus
	 * the unread_messages text; the ticker and body are "name:msg". Reposting under
	 * FriendMsg_NOTIFICATION replaces the previous notification, so callers pass the running
	 * total.
	 */
	public static void startFriendMsgNotification(Context context,
			Intent intent, String name, String msg, int count) {
		int iconId = R.drawable.icon_friend_msg;
		String text = name+":"+msg;
		String title = count + context.getString(R.string.unread_messages);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(iconId, text,
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, text, contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(FriendMsg_NOTIFICATION, notification);
	}

	/**
	 * Works like the friend version but uses the group icon, the group title string and the
	 * GroupMsg_NOTIFICATION id.
	 */
	public static void startGroupMsgNotification(Context context,
			Intent intent, String name, String msg, int count) {
		int iconId = R.drawable.icon_group_msg;
		String text = name+":"+msg;
		String title = count + context.getString(R.string.unread_GroupMessage);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(iconId, text,
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, text, contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(GroupMsg_NOTIFICATION, notification);
	}
	/**
	 * System messages show msg on its own, with no sender prefix.
	 */
	public static void startSystemMsgNotification(Context context,
			Intent intent, String msg, int count) {
		int iconId = R.drawable.icon_system_msg;
		String text = msg;
		String title = count + context.getString(R.string.unread_system_msg);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(iconId, text,
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, text, contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(SystemMsg_NOTIFICATION, notification);
	}
	/**
	 * Clears the ongoing status notification and all three message notifications, then resets
	 * isBackToDesk.
	 */
	public static void cancelUcNotification(Activity context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(UC_NOTIFICATION);
		mNotificationManager.cancel(FriendMsg_NOTIFICATION);
		mNotificationManager.cancel(GroupMsg_NOTIFICATION);
		mNotificationManager.cancel(SystemMsg_NOTIFICATION);
		isBackToDesk = false;
	}

	/**
	 * Shared by the dialog builders: the returned listener only dismisses the given dialog.
	 */
	public static OnClickListener getCancelListener(final Dialog dialog) {
		return new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		};
	}

	/**
	 * Returns a cancelable progress dialog without showing it; message is a string resource id.
	 */
	public static Dialog getProgressDialog(Context context, int message) {
		final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.setContentView(R.layout.custom_dialog_progress);
		dialog.setCancelable(true);
		TextView tv_Message = (TextView) dialog
				.findViewById(R.id.textView_ProgressDialog_Info);
		tv_Message.setText(message);

		return dialog;
	}

	/**
	 * One-button variant: Cancel is hidden and OK simply dismisses. The dialog is not shown; the
	 * caller must call show().
	 */
	public static Dialog get_OK_Dialog(Context context, int title, int message) {

		final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.setContentView(R.layout.custom_dialog_text);
		dialog.setCancelable(true);
		TextView tv_Title = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogTitle);
		TextView tv_Message = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogMessage);
		final Button bt_Ok = (Button) dialog
				.findViewById(R.id.bt_ok_TextCustomDialog);
		Button bt_Cancel = (Button) dialog
				.findViewById(R.id.bt_cancel_TextCustomDialog);
		bt_Cancel.setVisibility(View.GONE);
		tv_Title.setText(title);
		tv_Message.setText(message);
		bt_Ok.setOnClickListener(getCancelListener(dialog));
		return dialog;

	}

	/**
	 * Same as the variant above but takes a literal message string instead of a resource id.
	 */
	public static Dialog get_OK_Dialog(Context context, int title,
			String message) {

		final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.setContentView(R.layout.custom_dialog_text);
		dialog.setCancelable(true);
		TextView tv_Title = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogTitle);
		TextView tv_Message = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogMessage);
		final Button bt_Ok = (Button) dialog
				.findViewById(R.id.bt_ok_TextCustomDialog);
		Button bt_Cancel = (Button) dialog
				.findViewById(R.id.bt_cancel_TextCustomDialog);
		bt_Cancel.setVisibility(View.GONE);
		tv_Title.setText(title);
		tv_Message.setText(message);
		bt_Ok.setOnClickListener(getCancelListener(dialog));
		return dialog;

	}

	/**
	 * Here OK runs the caller's listener instead of dismissing, so that listener must close the
	 * dialog itself if the dialog should close.
	 */
	public static Dialog get_OK_Dialog(Context context, int title, int message,
			OnClickListener okListener) {

		final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);

		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.custom_dialog_text, null);
		dialog.setContentView(view);

		dialog.setCancelable(true);
		TextView tv_Title = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogTitle);
		TextView tv_Message = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogMessage);
		final Button bt_Ok = (Button) dialog
				.findViewById(R.id.bt_ok_TextCustomDialog);
		Button bt_Cancel = (Button) dialog
				.findViewById(R.id.bt_cancel_TextCustomDialog);
		bt_Cancel.setVisibility(View.GONE);
		tv_Title.setText(title);
		tv_Message.setText(message);
		bt_Ok.setOnClickListener(okListener);
		return dialog;

	}

	/**
	 * Two-button dialog with a custom OK label. Cancel dismisses; OK runs okListener, which again
	 * must dismiss the dialog itself.
	 */
	public static Dialog getDialog(Context context, int titleId, int messageId,
			int buttonId, OnClickListener okListener) {
		final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.setContentView(R.layout.custom_dialog_text);
		dialog.setCancelable(true);
		TextView tv_Title = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogTitle);
		TextView tv_Message = (TextView) dialog
				.findViewById(R.id.textView_TextCustomDialogMessage);
		final Button bt_Ok = (Button) dialog
				.findViewById(R.id.bt_ok_TextCustomDialog);
		Button bt_Cancel = (Button) dialog
				.findViewById(R.id.bt_cancel_TextCustomDialog);
		tv_Title.setText(titleId);
		tv_Message.setText(messageId);
		bt_Ok.setText(buttonId);
		bt_Ok.setOnClickListener(okListener);
		bt_Cancel.setOnClickListener(getCancelListener(dialog));
		return dialog;

	}

	/**
	 * Builds a detail row. The key goes in as a hint on a view whose text is never set, so the
	 * hint is what shows. This overload takes the key as a string resource id.
	 */
	public static View getKeyValueView(final Context context, final int key,
			String value) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.item_details, null);
		TextView tv_Key = (TextView) view
				.findViewById(R.id.textView_GroupDetails_Key);
		TextView tv_Value = (TextView) view
				.findViewById(R.id.textView_GroupDetails_Value);
		tv_Key.setHint(key);
		tv_Value.setText(value);

		return view;

	}
	public static View getKeyValueView(final Context context, final String key,
			String value) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.item_details, null);
		TextView tv_Key = (TextView) view
				.findViewById(R.id.textView_GroupDetails_Key);
		TextView tv_Value = (TextView) view
				.findViewById(R.id.textView_GroupDetails_Value);
		tv_Key.setHint(key);
		tv_Value.setText(value);

		return view;

	}

	/**
	 * Inflates the separator layout with no parent and returns it unattached, so the caller must
	 * add it to a container.
	 */
	public static View getDividerView(Context context) {

		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.deliver, null);

		return view;

	}

	/**
	 * Opens a fixed web address in whichever activity handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK
	 * lets this start from a context that is not an activity.
	 */
	public static void openSinaWeb(Context context) {
		String url = "http://sina.cn";
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	public static void toggleInputMethod(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null, so each keyboard helper checks for that before use.
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void hideInputMethod(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses v's window token, so v must be attached to a window for the keyboard to be
			// hidden.
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	public static void showInputMethodForQuery(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(v, InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	/**
	 * Fills a new DisplayMetrics from the default display of the activity's window manager.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity context) {
		DisplayMetrics dMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		return dMetrics;
	}

	// Reads the bytes from startIndex to the end as a big-endian int.
	public static int toInt(byte[] bytes, int startIndex) {
		int iOutcome = 0;
		// Each step shifts the total left one byte and XORs in the next byte masked to 0..255, so
		// negative bytes don't sign-extend over higher bits. Because the low byte is zero after
		// the shift, the XOR acts as an OR. For example, {0x01, 0x02} from index 0 gives 0x0102 =
		// 258. Only the last four bytes survive, since earlier ones are shifted out, and a
		// startIndex at or past the end returns 0.
		for (int j = startIndex; j < bytes.length; j++) {
			iOutcome <<= 8;
			iOutcome ^= bytes[j] & 0xFF;
		}
		return iOutcome;
	}
}
