/*
 * Builds the main tabbed screen with four tabs (friends, groups, recent sessions and map), each
 * hosting its own activity. A custom title bar shows the user's avatar, nickname and presence.
 * Connection, avatar and network events arrive through listeners and a broadcast receiver, which
 * post message codes to one Handler created on the UI thread; that Handler updates the title bar,
 * starts re-login or shows the conflict dialog. Groups are joined by a background AsyncTask
 * started at creation. Listeners and the receiver are attached and detached in step with
 * onResume/onPause and onDestroy, so events reach the screen only while those registrations are
 * active.
 */
package cn.com.galvevio.uc.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcAvaterListener;
import cn.com.galvevio.uc.UcClientListener;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.app.TabItem;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.ext.Nas;
import cn.com.galvevio.uc.ext.SensitiveWords;
import cn.com.galvevio.uc.ext.group.MucManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ui.friend.FriendActivity;
import cn.com.galvevio.uc.ui.group.GroupActivity;
import cn.com.galvevio.uc.ui.map.UcMapActivity;
import cn.com.galvevio.uc.ui.recent.RecentContactsActivity;
import cn.com.galvevio.uc.util.UiUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The TAB_ constants serve both as TabSpec tags and as TabItem tags, which lets onTabChanged match
 * items to the tab id it receives.
 */
public class MainTab extends UcTabActivity {
	private static final String TAB_MAP = "tab4";
	private static final String TAB_RECENT = "tab3";
	private static final String TAB_FRIEND = "tab1";
	private static final String TAB_GROUP = "tab2";
	private TabHost tabHost;
	private TabWidget tabWidget;

	/**
	 * Tab bar height in pixels; recomputed from the screen size by setTabWidgetHeight before
	 * changeTabWidget applies it.
	 */
	private int height = 60;

	private View view_Status;
	private View view_ReLogin;
	private ImageView iv_Avater;
	private ImageView iv_status;
	private TextView tv_Nick;

	private ImageView tip_recent;
	private View view_message;
	private TextView tv_Number;

	private PacketListenerHelper packetListenerHelper;

	private Handler mHandler = null;

	private Dialog dialog_LoginAnother = null;

	private UcClientListener ucClientListener = null;
	private UcAvaterListener avaterListener = null;

	private JoinGroupSyncTask joinGroupSyncTask = null;

	/**
	 * Updated to the newly selected tab's TAB_ tag on every tab change.
	 */
	private String selectedTabId = "TAB_UC";
	private List<TabItem> tabItems = new ArrayList<TabItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The group join starts first so it runs in the background while the tabs are built.
		joinGroups();
		setTabWidgetHeight();
		// Requested before getTabHost, because a window feature must be requested before the tab
		// host's content view is installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		tabHost = getTabHost();
		tabWidget = tabHost.getTabWidget();
		RelativeLayout r1 = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_indicator, tabWidget, false);
		TextView tab_dt = (TextView) r1.findViewById(R.id.tab_name);
		ImageView img_friend = (ImageView) r1.findViewById(R.id.tab_pic);
		// The friends tab is added first and is the one shown at start, so only it gets the
		// different text color and an explicitly visible icon.
		tab_dt.setText("好友");
		tab_dt.setTextColor(0xffeef1f3);
		img_friend.setImageResource(R.drawable.sc_bg);
		img_friend.setVisibility(View.VISIBLE);
		TabSpec td = tabHost.newTabSpec(TAB_FRIEND).setIndicator(r1)
				.setContent(new Intent(this, FriendActivity.class));
		tabHost.addTab(td);
		TabItem friendTab = new TabItem(TAB_FRIEND, tab_dt, img_friend, 0, 4);
		tabItems.add(friendTab);

		RelativeLayout r2 = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_indicator, tabWidget, false);
		TextView tab_g = (TextView) r2.findViewById(R.id.tab_name);
		ImageView img_group = (ImageView) r2.findViewById(R.id.tab_pic);
		img_group.setImageResource(R.drawable.sc_bg);
		tab_g.setText("群组");
		tab_g.setTextColor(0xff5c9cce);
		TabSpec tg = tabHost.newTabSpec(TAB_GROUP).setIndicator(r2)
				.setContent(new Intent(this, GroupActivity.class));
		tabHost.addTab(tg);
		TabItem groupTab = new TabItem(TAB_GROUP, tab_g, img_group, 0, 4);
		tabItems.add(groupTab);

		RelativeLayout r3 = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_indicator_recent, tabWidget, false);
		TextView tab_r = (TextView) r3.findViewById(R.id.tab_name);
		ImageView img_recent = (ImageView) r3.findViewById(R.id.tab_pic);

		// The recent tab uses its own layout, which also holds the unread-message tip views handed
		// to PacketListenerHelper below.
		tip_recent = (ImageView) r3.findViewById(R.id.tab_MainTab_Tip);
		view_message = r3
				.findViewById(R.id.RelativeLayout_MainTab_Tip);
		tv_Number = (TextView) r3
				.findViewById(R.id.textView_MainTabTip_Number);

		tab_r.setText("会话");
		tab_r.setTextColor(0xff5c9cce);
		img_recent.setImageResource(R.drawable.sc_bg);
		TabSpec tc = tabHost.newTabSpec(TAB_RECENT).setIndicator(r3)
				.setContent(new Intent(this, RecentContactsActivity.class));
		tabHost.addTab(tc);
		TabItem recentTab = new TabItem(TAB_RECENT, tab_r, img_recent, 0, 4);
		tabItems.add(recentTab);

		addMap();

		// Must run after the recent tab is inflated, since it receives view_message, tip_recent
		// and tv_Number from that layout.
		packetListenerHelper = new PacketListenerHelper(MainTab.this,
				view_message, tip_recent, tv_Number, true);
		initTitleView();
		initHandler();
		initListener();
		// Depends on setTabWidgetHeight having already set height, and on all four tabs being
		// added so every child gets the same height.
		changeTabWidget();
		removeDefaultWhiteBottom();
		setOnTabChangedListener();
		initUcClient();

	}

	private void addMap() {

		RelativeLayout r4 = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_indicator, tabWidget, false);
		TextView tab_map = (TextView) r4.findViewById(R.id.tab_name);
		ImageView img_map = (ImageView) r4.findViewById(R.id.tab_pic);
		tab_map.setText("身边");
		tab_map.setTextColor(0xff5c9cce);
		img_map.setImageResource(R.drawable.sc_bg);
		TabSpec tm = tabHost.newTabSpec(TAB_MAP).setIndicator(r4)
				.setContent(new Intent(this, UcMapActivity.class));
		tabHost.addTab(tm);
		TabItem mapTab = new TabItem(TAB_MAP, tab_map, img_map, 0, 4);
		tabItems.add(mapTab);
	}

	private void joinGroups() {
		// Starts a new task only when none exists or the previous one finished, so a running join
		// is never duplicated.
		if (joinGroupSyncTask == null
				|| joinGroupSyncTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			joinGroupSyncTask = new JoinGroupSyncTask();
			joinGroupSyncTask.execute((Void[]) null);
		}
	}

	private void setTabWidgetHeight() {
		// Uses the longer screen side, so the result does not depend on orientation; 800 is the
		// fallback when no metrics are available.
		int realH = 800;
		DisplayMetrics mMetrics = UiUtils.getDisplayMetrics(this);
		if (mMetrics != null) {
			int h = mMetrics.heightPixels;
			int w = mMetrics.widthPixels;
			if (h > w) {
				realH = h;
			}
			else {
				realH = w;
			}
		}
		// One twelfth of the long side, clamped: 320/12=26 becomes 30, 800/12=66 becomes 60,
		// 1280/12=106 becomes 67, while values from 30 to 60 are kept.
		height = realH / 12;
		if (height < 30) {
			height = 30;
		}
		else if (height < 67 && height > 60) {
			height = 60;
		}
		else if (height >= 67) {
			height = 67;
		}
	}

	private void initUcClient() {
		// Runs after the UI is built; the SensitiveWords object is initialised here and not kept
		// in a field.
		Nas.saveJSonToDB(this);
		SensitiveWords sensitiveWords = new SensitiveWords();
		sensitiveWords.init(this);
	}

	private void initTitleView() {
		// Installs the custom title layout; the title views below can only be found after this
		// call.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_main_tab);
		view_Status = findViewById(R.id.view_Status);
		view_ReLogin = findViewById(R.id.view_ReLogin_Notice);
		iv_Avater = (ImageView) findViewById(R.id.imageView_MyAvater);
		iv_status = (ImageView) findViewById(R.id.imageView_MyStatus);
		tv_Nick = (TextView) findViewById(R.id.textView_MyNick);
		initTitleInfo();
	}

	private void initTitleInfo() {
		// The nickname falls back to the local UC ID when there is no vCard or the vCard has no
		// nickname; the avatar is only set when a vCard exists.
		String nickName = UcClient.getInstance().getLocalUcID();
		VCard myVCard = UcClient.getInstance().getMyVCard();
		if (myVCard != null) {
			UcAvaterManager.getInstance().setMyAvater(this,
					myVCard.getAvaterURL(), iv_Avater, true);
			if (myVCard.getNickName() != null) {
				nickName = myVCard.getNickName();
			}
		}
		tv_Nick.setText(nickName);
	}

	private void initHandler() {
		final OnClickListener bt_Ok_ClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitUc();
			}
		};

		// Created on the UI thread in onCreate, so all view updates below run there whatever
		// thread posted the message.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				if (what == UiUtils.ReLogin) {
					UcClient.getInstance().startReLoginThread(MainTab.this);
				} else if (what == UiUtils.ReLoginSuccess) {
					setStatus(UcClient.getInstance().getMyPresence());
					view_Status.setVisibility(View.VISIBLE);
					view_ReLogin.setVisibility(View.INVISIBLE);
				} else if (what == UiUtils.IsReLogining) {
					setStatus(UcClient.getInstance().getMyPresence());
					view_Status.setVisibility(View.INVISIBLE);
					view_ReLogin.setVisibility(View.VISIBLE);
				} else if (what == UiUtils.Error_LoginAnther) {
					UiUtils.log(MainTab.class.getSimpleName(),
							"Error_LoginAnther");
					if (dialog_LoginAnother == null) {
						dialog_LoginAnother = UiUtils.get_OK_Dialog(
								MainTab.this,
								R.string.notice_offline,
								R.string.conflict_login,
								bt_Ok_ClickListener);
						dialog_LoginAnother.show();
					} else if (!dialog_LoginAnother.isShowing()) {
						dialog_LoginAnother.show();
					}

				} else if (what == UiUtils.Error_NetWork) {
					UiUtils.log(MainTab.class.getSimpleName(), "Error_NetWork");

				} else if (what == UiUtils.Flush_Avater) {
					// Sent by avaterListener when the local user's avatar changes, so the whole
					// title info is reloaded.
					UiUtils.log(MainTab.class.getSimpleName(), "Flush_Avater");
					initTitleInfo();
				}
			}
		};
	}

	private void initListener() {
		view_Status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainTab.this, StatusDialogActivity.class);
				startActivity(intent);
			}
		});
		// Registered in onResume and removed in onPause, so client events are handled only while
		// this screen is in the foreground.
		ucClientListener = new UcClientListener() {
			@Override
			public void onUcGroupProgress(int ret) {
			}

			// Shared across callbacks; each callback obtains a fresh Message before sending, so
			// the field only holds the latest one.
			Message msg = null;

			@Override
			public void reconnectionSuccessful() {
				msg = mHandler.obtainMessage(UiUtils.ReLoginSuccess);
				mHandler.sendMessage(msg);
			}

			@Override
			public void reconnecting() {
				msg = mHandler.obtainMessage(UiUtils.IsReLogining);
				mHandler.sendMessage(msg);
			}

			@Override
			public void netWorkError() {
				msg = mHandler.obtainMessage(UiUtils.Error_NetWork);
				mHandler.sendMessage(msg);
			}

			@Override
			public void loginAnotherAndroidPhone() {
				msg = mHandler.obtainMessage(UiUtils.Error_LoginAnther);
				mHandler.sendMessage(msg);
			}
		};

		avaterListener = new UcAvaterListener() {
			Message msg = null;

			@Override
			public void avaterChanged(String uid, String url) {
				// Avatar changes for other users are ignored; only the local UC ID refreshes the
				// title.
				if (uid != null
						&& uid.equals(UcClient.getInstance().getLocalUcID())) {
					msg = mHandler.obtainMessage(UiUtils.Flush_Avater);
					mHandler.sendMessage(msg);
				}
			}
		};
		// Added once per creation and removed in onDestroy.
		UcAvaterManager.getInstance().addAvaterListener(avaterListener);
	}

	private void changeTabWidget() {
		tabWidget.setBackgroundResource(R.drawable.tab_widget);
		tabWidget.getLayoutParams().height = height;
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).getLayoutParams().height = height;
			// Clearing each indicator's background leaves only the custom tab_widget drawable
			// behind the tabs.
			tabWidget.getChildAt(i).setBackgroundDrawable(null);
		}
	}

	private void removeDefaultWhiteBottom() {
		// Platform TabWidget keeps its bottom strip drawables in private fields whose names differ
		// up to API level 7 and after, so reflection picks the name by SDK version.
		if (Build.VERSION.SDK_INT <= 7) {
			try {
				Field mBottomLeftStrip = tabWidget.getClass()
						.getDeclaredField("mBottomLeftStrip");
				Field mBottomRightStrip = tabWidget.getClass()
						.getDeclaredField("mBottomRightStrip");
				if (!mBottomLeftStrip.isAccessible()) {
					mBottomLeftStrip.setAccessible(true);
				}
				if (!mBottomRightStrip.isAccessible()) {
					mBottomRightStrip.setAccessible(true);
				}
				mBottomLeftStrip.set(tabWidget,
						this.getResources()
								.getDrawable(R.drawable.tab_bottom_line));
				mBottomRightStrip.set(tabWidget,
						this.getResources()
								.getDrawable(R.drawable.tab_bottom_line));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Field mBottomLeftStrip = tabWidget.getClass()
						.getDeclaredField("mLeftStrip");
				Field mBottomRightStrip = tabWidget.getClass()
						.getDeclaredField("mRightStrip");
				if (!mBottomLeftStrip.isAccessible()) {
					mBottomLeftStrip.setAccessible(true);
				}
				if (!mBottomRightStrip.isAccessible()) {
					mBottomRightStrip.setAccessible(true);
				}
				mBottomLeftStrip.set(tabWidget,
						this.getResources()
								.getDrawable(R.drawable.tab_bottom_line));
				mBottomRightStrip.set(tabWidget,
						this.getResources()
								.getDrawable(R.drawable.tab_bottom_line));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void setTabBackground(int tab) {
		// Clears the background of every tab except the given index; the current tab's background
		// is left untouched.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			if (i != tab) {
				tabWidget.getChildAt(i).setBackgroundDrawable(null);
			}
		}
	}

	private void setOnTabChangedListener() {
		OnTabChangeListener tabChangeListener = new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				setTabBackground(tabHost.getCurrentTab());
				selectedTabId = tabId;

				// Exactly one TabItem matches tabId because its tag equals the TabSpec tag; all
				// others are marked unselected.
				for (TabItem tabItem : tabItems) {
					if (tabItem.tag.equals(tabId)) {
						tabItem.selected();
					} else {
						tabItem.unselected();
					}
				}
			}
		};
		tabHost.setOnTabChangedListener(tabChangeListener);
	}

	private void setStatus(Presence p) {
		// The non-short-circuit operator evaluates isRunning even when p is null; either condition
		// shows the offline icon.
		if (p == null | !UcClient.getInstance().isRunning(MainTab.this)) {
			iv_status.setBackgroundResource(R.drawable.status_offline);
		} else {
			Type type = p.getType();
			Mode mode = p.getMode();
			// Type available maps its mode to online, away or busy; any other mode, or a type
			// other than available or invisible, leaves the icon unchanged.
			if (type.equals(Type.available)) {
				if (mode.equals(Mode.available)) {
					iv_status.setBackgroundResource(R.drawable.status_online);
				} else if (mode.equals(Mode.away)) {
					iv_status.setBackgroundResource(R.drawable.status_away);
				} else if (mode.equals(Mode.dnd)) {
					iv_status.setBackgroundResource(R.drawable.status_busy);
				}
			} else if (type.equals(Type.invisible)) {
				iv_status.setBackgroundResource(R.drawable.status_invilible);
			}
		}
	}

	/**
	 * Compares the changed network's type name with the one the client uses; only a disconnect of
	 * that type raises Error_NetWork, while any CONNECTED event requests a re-login.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		Message msg = null;
		String typeNameUsed = "";
		String typeName = "";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The connectivity broadcast carries the affected NetworkInfo under the "networkInfo"
			// extra; broadcasts without it are ignored.
			NetworkInfo info = (NetworkInfo) intent
					.getParcelableExtra ("networkInfo");
			if (info != null) {
				typeNameUsed = UcClient.getInstance().getNetTypeName();
				typeName = info.getTypeName();
				UiUtils.log(MainTab.class.getSimpleName(), "typeNameUsed===="
						+ typeNameUsed);
				if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					if (typeName.equals(typeNameUsed)) {
						UiUtils.log(MainTab.class.getSimpleName(),
								"typeNameUsed=" + typeName + " DISCONNECTED");
						msg = mHandler.obtainMessage(UiUtils.Error_NetWork);
						mHandler.sendMessage(msg);
					} else {
						UiUtils.log(MainTab.class.getSimpleName(), "typeName"
								+ typeName + " DISCONNECTED");
					}
				} else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
					if (typeName.equals(typeNameUsed)) {
						UiUtils.log(MainTab.class.getSimpleName(),
								"typeNameUsed=" + typeName + " CONNECTED");
					} else {
						UiUtils.log(MainTab.class.getSimpleName(), "typeName="
								+ typeName + " CONNECTED");
					}
					msg = mHandler.obtainMessage(UiUtils.ReLogin);
					mHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Called from onResume and paired with unregisterNetReceiver in onPause, since unregistering a
	 * receiver that is not registered throws.
	 */
	public void registerNetReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);
	}

	public void unregisterNetReceiver() {
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onPause() {
		UcClient.getInstance().removeUcClientListener(ucClientListener);
		// Paired with the registration in onResume so the receiver is never unregistered twice.
		unregisterNetReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		registerNetReceiver();
		// Refreshes the status icon on each return, since presence may have changed while paused.
		setStatus(UcClient.getInstance().getMyPresence());
		UcPacketManager.getInstance().setDisplayMainTab(true);
		UcClient.getInstance().addUcClientListener(ucClientListener);
		// The packet listener is added here but removed only in onDestroy.
		UcPacketManager.getInstance()
				.addPacketListener(packetListenerHelper.ucPacketListener);
		// Syncs the unread tip with the current count each time the screen resumes.
		checkNewMessage();
		super.onResume();
	}

	private void checkNewMessage() {
		int s = UcPacketManager.getInstance().getAllMessageCount();
		// Any unread message in any conversation starts the notice; a zero count stops it.
		if (s > 0) {
			packetListenerHelper.startMessageNotice();
		} else {
			packetListenerHelper.stopMessageNotice();
		}
	}

	@Override
	protected void onDestroy() {
		// The singletons keep their listeners, so they are dropped with this screen.
		UcAvaterManager.getInstance().removeAvaterListener(avaterListener);
		UcPacketManager.getInstance()
				.removePacketListener(packetListenerHelper.ucPacketListener);
		super.onDestroy();
	}

	/**
	 * 退出之后要执行的操作
	 */
	private void exitUc() {
		// Cancels the group join so it does not keep working on a connection that is being logged
		// out.
		if (joinGroupSyncTask != null) {
			joinGroupSyncTask.cancel(true);
		}
		UcClient.getInstance().logout(MainTab.this);
		finish();
	}

	/**
	 * 后台加入群组并请求群组好友列表。
	 */
	private class JoinGroupSyncTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... arg0) {
			int ret = UcClient.getInstance().joinUcGroups(MainTab.this);
			// The group friend list and room joins are requested only after a successful join that
			// produced at least one group.
			if (ret == UcRetCode.Success
					&& UcGroup.getInstance().getUCGroupList().size() > 0) {
				int friendRet = UcGroup.getInstance().requestUcGroupFriendsList(
						MainTab.this, UcClient.getInstance().getXmppCon());
				UiUtils.log(getClass().getSimpleName(),
						"requestUcGroupFriendsList-ret=" + friendRet);
				MucManager.getInstance().joinAll(MainTab.this,
						UcClient.getInstance().getXmppCon());
			}
			// Returns the join result code; the empty onPostExecute does nothing further with it.
			return ret;
		}

		@Override
		protected void onProgressUpdate(Integer... resid) {
		}

		@Override
		protected void onPostExecute(final Integer res) {

		}
	}

}
