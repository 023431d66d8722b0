/*
 * Shows the user's contacts as an expandable list and keeps it current while the client is logged
 * in. initData rebuilds one flat list of RosterInfo rows from the roster manager: uc contacts
 * first, then, for each weibo, msn or gtalk group whose IM is logged in, a header row followed by
 * that group's contacts. Roster, avatar and connection listeners only post codes to
 * handler_FlushView, which refills the list and notifies the adapter on the thread that created
 * the handler. Client, roster and packet listeners are added in onResume and removed in finish,
 * while the avatar listener lives from onCreate to onDestroy. The options menu opens other screens
 * through getParent(), and an AsyncTask checks for a newer version at startup and on demand.
 */
package cn.com.galvevio.uc.ui.friend;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcAvaterListener;
import cn.com.galvevio.uc.UcClientListener;
import cn.com.galvevio.uc.app.CrashHandler;
import cn.com.galvevio.uc.client.RosterInfo;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.client.UcRosterManager;
import cn.com.galvevio.uc.client.UcRosterManager.RosterType;
import cn.com.galvevio.uc.ext.ThirdImManager;
import cn.com.galvevio.uc.ui.AboutActivity;
import cn.com.galvevio.uc.ui.LoginActivity;
import cn.com.galvevio.uc.ui.MySettingActivity;
import cn.com.galvevio.uc.ui.PacketListenerHelper;
import cn.com.galvevio.uc.ui.adapter.FriendsAdapter;
import cn.com.galvevio.uc.update.NewVersionInfo;
import cn.com.galvevio.uc.update.UcUpdate;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class FriendActivity extends ExpandableListActivity
{
	/**
	 * 存放展开的分组名
	 */
	public static List<String> expandGroupNames = new ArrayList<String>();
	
	private String className = null;
	
	private FriendsAdapter mAdapter;     //自带的adapter
   
	
	
	private PacketListenerHelper packetListenerHelper = null;
	
	/**
	 * The same list object is handed to the FriendsAdapter in onCreate. initData clears and
	 * refills it in place rather than replacing it, so the adapter only needs notifyDataSetChanged
	 * afterwards.
	 */
	private List<RosterInfo> rosterInfoList = new ArrayList<RosterInfo>();
    
    
	//Handler处理一些message，如update头像，更新列表
	private Handler handler_FlushView;
	
	//用来监听好友列表及状态变化
	private RosterListener rosterListener = null;
	
	private UcClientListener ucClientListener = null;
	private UcAvaterListener avaterListener = null;
	
	
	private TextView tv_MessageNumber = null;
	
	private View view_Message = null;
	
    private ImageView iv_Message = null; 
	
	private ImageView iv_MenuPrompt = null;
	
	private ImageView iv_MobileSinaWeb = null;
	
    /**
     * Holds only the most recent update task: each doUpdate call replaces it, and finish cancels
     * whatever it holds then. onCreate always sets it.
     */
    private UpdateAsyncTask updateAsyncTask = null;
    
	/**
	 * 获取View 对象
	 */
	private void initView()
	{
        // Used as the log tag in checkNewMessage and finish.
        className = getClass().getSimpleName();
		
		setContentView(R.layout.friend);
    	
		view_Message = findViewById(R.id.RelativeLayout_FriendMsgTip);

		tv_MessageNumber = (TextView) findViewById(R.id.textView_FriendMsgTip_Number);
		
		iv_Message = (ImageView) findViewById(R.id.imageView_FriendMsgTip);
		
		iv_MenuPrompt = (ImageView)findViewById(R.id.imageView_FriendMenu);

		iv_MobileSinaWeb = (ImageView)findViewById(R.id.imageView_FriendMobileSinaWeb);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// setContentView has to run before getExpandableListView below. Otherwise the list
		// activity would install its default layout instead of R.layout.friend.
		initView();

    	//为每个child注册上下文菜单
        registerForContextMenu(getExpandableListView());
        
        //设置数据
        initData();
        
        // initData runs first, so the adapter starts with the current roster when the client is
        // running, or with an empty list when it is not.
        setFriendsAdapter(rosterInfoList);
        
        // The handler must exist before initListener, because every listener callback posts to
        // handler_FlushView.
        initHandler();
	
        initListener();
        
        // Created here, before onResume, which registers its ucPacketListener and calls
        // checkNewMessage on it.
        packetListenerHelper = new PacketListenerHelper(this, view_Message, iv_Message, tv_MessageNumber, true);
        
        //自动检查是否有最新版本
        doUpdate(true);
        
        //未处理的按键输入启动本地搜索
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
	}
	
	/**
	 * Contact rows keep the map's order within each type. Example: 3 uc contacts plus a logged-in
	 * weibo group of 2 give 6 rows: 3 contacts, one weibo header, 2 weibo contacts. An msn group
	 * whose IM is logged out is left out entirely. The map must hold a list for RosterType.uc,
	 * since addAll on null throws. When the client is not running, the list keeps whatever it held
	 * before.
	 */
	private synchronized void initData()
	{
		//为防止在某个页面，ucClient底层做了清空处理，所以此处判断一下ucClient是否真的在运行中
		if(UcClient.getInstance().isRunning(this))
		{
			rosterInfoList.clear();
			//得到Roster信息
			Map<RosterType,List<RosterInfo>> map = UcRosterManager.getInstance().getRosterInfoMap(this);
			rosterInfoList.addAll(map.get(RosterType.uc));
			//存在新浪微博好友分组，同时必须处于登录状态，才显示出来
			if(map.containsKey(RosterType.weibo) && ThirdImManager.getInstance().getThirdIM(ThirdImManager.Type.weibo).isLogin())
			{
				rosterInfoList.add(new RosterInfo("", RosterType.weibo, true));
				rosterInfoList.addAll(map.get(RosterType.weibo));
			}
			//存在MSN好友分组，同时必须处于登录状态，才显示出来
			if(map.containsKey(RosterType.msn) && ThirdImManager.getInstance().getThirdIM(ThirdImManager.Type.msn).isLogin())
			{
				rosterInfoList.add(new RosterInfo("", RosterType.msn, true));
				rosterInfoList.addAll(map.get(RosterType.msn));
			}
			//存在GTALK好友分组，同时必须处于登录状态，才显示出来
			if(map.containsKey(RosterType.gtalk) && ThirdImManager.getInstance().getThirdIM(ThirdImManager.Type.gtalk).isLogin())
			{
				rosterInfoList.add(new RosterInfo("", RosterType.gtalk, true));
				rosterInfoList.addAll(map.get(RosterType.gtalk));
			}
		}
		
	}
	
	
	private void initHandler()
	{
		// Avatar and network-error codes only redraw the rows already in the list. Presence,
		// roster-update, roster-add and reconnect codes first rebuild the list through initData.
		handler_FlushView = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				//更新头像
				if(msg.what ==UiUtils.Flush_Avater)
				{
					mAdapter.notifyDataSetChanged();
				}
				//更新联系人状态
				else if(msg.what==UiUtils.Flush_Presence)
				{
					initData();
					mAdapter.notifyDataSetChanged();
				}
				else if(msg.what==UiUtils.EntriesUpdated)
				{
					initData();
					mAdapter.notifyDataSetChanged();
				}
				else if(msg.what==UiUtils.EntriesAdded)
				{
					initData();
					mAdapter.notifyDataSetChanged();
				}
				else if(msg.what==UiUtils.ReLoginSuccess)
				{
					// Adds the roster listener again after a reconnect, before the list is
					// rebuilt.
					UcClient.getInstance().addRosterListener(rosterListener);
					initData();
					mAdapter.notifyDataSetChanged();
				}
				else if(msg.what==UiUtils.Error_NetWork)
				{
					mAdapter.notifyDataSetChanged();
				}
				
			}
		};
	}
	
	private void initListener()
	{
		iv_MenuPrompt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//点击提示图片自动弹出OptionsMenu
				openOptionsMenu();
			}
		});
		
		iv_MobileSinaWeb.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				UiUtils.openSinaWeb(FriendActivity.this);
			}
		});
		
		avaterListener = new UcAvaterListener()
		{
			
			Message msg = null;
			
			@Override
			public void avaterChanged(String uid, String avaterURI) 
			{
				// Any avatar change triggers a full redraw; uid and avaterURI are not passed on.
				msg = handler_FlushView.obtainMessage(UiUtils.Flush_Avater);
				handler_FlushView.sendMessage(msg);
			}
		};
		UcAvaterManager.getInstance().addAvaterListener(avaterListener);
		
		//添加状态监听
		rosterListener = new RosterListener()
		{
			private Message msg = null;
			
			@Override
			public void entriesAdded(Collection<String> users)
			{
				UiUtils.log("123", "entriesAdded");
				msg = handler_FlushView.obtainMessage(UiUtils.EntriesAdded);
				handler_FlushView.sendMessage(msg);

			}

			@Override
			public void entriesDeleted(Collection<String> users) {

			}

			@Override
			public void entriesUpdated(Collection<String> users)
			{
				msg = handler_FlushView.obtainMessage(UiUtils.EntriesUpdated);
				handler_FlushView.sendMessage(msg);
			}

			@Override
			public void presenceChanged(Presence presence) {
				//当联系人状态改变时向Handler发送状态更换信息
				msg = handler_FlushView.obtainMessage(UiUtils.Flush_Presence);
				// The Presence travels with the message, but the handler rebuilds from the roster
				// manager rather than reading msg.obj.
				msg.obj = presence;
				handler_FlushView.sendMessage(msg);
			}
		};
		
		
		ucClientListener = new UcClientListener()
		{
			//Message 事件
			private Message msg = null;
			//监听断线重连成功，然后就刷新
			@Override
			public void reconnectionSuccessful()
			{
				// Turns a successful reconnect into a ReLoginSuccess message, so that the roster
				// listener is added again on the handler's thread.
				msg = handler_FlushView.obtainMessage(UiUtils.ReLoginSuccess);
				handler_FlushView.sendMessage(msg);
			}
			@Override
			public void reconnecting()
			{
				
			}
			//别的手机登录
			@Override
			public void loginAnotherAndroidPhone() 
			{
				//暂时没用
				
			}
			@Override
			public void netWorkError() 
			{
				msg = handler_FlushView.obtainMessage(UiUtils.Error_NetWork);
				handler_FlushView.sendMessage(msg);
			}
			@Override
			public void onUcGroupProgress(int ret) {
			}
		};
	}
	
	private synchronized void setFriendsAdapter(List<RosterInfo> rosterInfoList)
	{
		// Builds a new adapter over the given list each time it is called; onCreate is the only
		// caller.
		mAdapter = new FriendsAdapter(this,rosterInfoList);
		setListAdapter(mAdapter);
	}

	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		boolean handled = false;
		// Assumes the long-pressed row's view is a TextView; the cast throws for any other view.
		String title = ((TextView) info.targetView).getText().toString();
		// The packed position encodes whether the row is a group or a child, plus its indices. Any
		// other type leaves handled false, so the item passes on to the framework.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {//判断是点击哪个item
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);//获取组id
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);//获取孩子id
			Toast.makeText(this, title + ": Child " + childPos + " clicked in group " + groupPos,
			Toast.LENGTH_SHORT).show();
			handled = true;
			} 
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {//点击是group
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			Toast.makeText(this, title + ": Group " + groupPos + " clicked",Toast.LENGTH_SHORT).show();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) 
	{
		boolean result = false;
		// A real child row opens a chat for its RosterEntry and reports the click as handled even
		// when getChild returns null. Negative positions go to the default handling.
		if(childPosition > -1)
		{
			RosterEntry entry = mAdapter.getChild(groupPosition, childPosition);
			if(null != entry)
			{
				packetListenerHelper.openFriendChatUI(this, entry);
			}
			result=true;
		}
		else
		{
			result=super.onChildClick(parent, v, groupPosition, childPosition, id);
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.friend_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Starts as handled. Only an unknown item that has a submenu returns false, which lets the
		// framework open that submenu; unknown items without one just show their title in a toast.
		boolean bFlag = true;
		
		switch(item.getItemId()) 
		{
	    	    case R.id.friend_Add://添加好友
	    	    	addFriend();
	    	        break;
	    		
	    	    case R.id.friend_Search: //搜索好友
	    	    	onSearchRequested();
	                break;
	             
	    	    case R.id.friend_Setting: //设置
	    	    	showSettingUI();
	    	    	break;
	            
	    	    case R.id.friend_Update:
	    	        doUpdate(false);
	    	        break;
	            
	    		case R.id.friend_About:
	    			showAboutUI();
	    			break;
	    			
	    		case R.id.friend_ChangeAccount://切换账号
	    			changeAccount();
	    			break;
	    			
	    		case R.id.friend_Exit: //退出UC程序
	                exitUC();   
	                break;
	    		default:
	    			if(!item.hasSubMenu()) 
	    			{
	    			    Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
	    			}
	    			else 
	    			{
	    				bFlag = false;
	    			}	  
	    	}
	    	return bFlag;
		
	}
	
	/**
	 * 添加好友
	 */
	private void addFriend()
	{
		 // Both the intent and the start go through the parent activity, so this screen must be
		 // hosted in one or getParent() returns null.
		 Intent it = new Intent();
		 it.setClass(getParent(), AddFriendActivity.class);
		 getParent().startActivity(it);
	}

	/**
	 * 进入设置页
	 */
	private void showSettingUI()
	{
		 Intent it = new Intent();
		 it.setClass(getParent(), MySettingActivity.class);
		 getParent().startActivity(it);
	}
	
	/**
	 * 检查更新，auto为true时表示自动检查
	 */
	private void doUpdate(boolean auto)
	{
		// auto is true for the startup check, which stays silent when no update is found, and
		// false for the menu item, which shows a toast in that case.
		updateAsyncTask = new UpdateAsyncTask(this, auto);
		updateAsyncTask.execute(1);
	}
	
	/**
	 * doInBackground fetches the version info off the UI thread. onPostExecute then compares build
	 * codes on the UI thread and either offers the update dialog or reports that none is needed.
	 */
	private class UpdateAsyncTask extends AsyncTask<Integer, Integer, NewVersionInfo> 
	{
		//检查更新服务器URL
		private String versionUrl = "http://m.update.example/js/5/20120119/6.json?";
		
		//新app地址
		private String newVerFileUrl = null;
		
		private Context context = null;
		
		//是自动更新还是手动更新
		private boolean isAuto = false;
		
		private UcUpdate ucUpdate = null;
		
		private Dialog dialog = null;
		
		/**
		 * Captures the context and mode once; the UcUpdate instance supplies the current version
		 * and the comparison.
		 */
		public UpdateAsyncTask(Context context,boolean isAuto)
		{
			this.context = context;
			this.isAuto = isAuto;
			this.ucUpdate = new UcUpdate();
		}
		
		private android.view.View.OnClickListener listener_Update = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Closes the dialog before leaving. It then opens the new file's URL in the
				// browser through the parent, logs the client out and finishes this activity,
				// which also removes its listeners.
				dialog.dismiss();
				
				UiUtils.isStartNotification = false;
				UcUpdate.updateWithBrowser(getParent(), newVerFileUrl);
				UcClient.getInstance().logout(context);
				finish();
			}
		};
		
		@Override
		protected void onPostExecute(NewVersionInfo newVerInfo)
		{	
			// A missing result or a result without a version is only logged, even for a manual
			// check.
			if((null != newVerInfo) && (null != newVerInfo.version))
			{
				String currentVersion = ucUpdate.getCurrentVersion(context);
				String newVersion =  newVerInfo.version;
				
				// Kept in a field because listener_Update reads it later, when the user taps the
				// dialog button.
				newVerFileUrl = newVerInfo.url;
				
				UiUtils.log(this.getClass().getSimpleName(), "currentVersion = " + currentVersion);
				UiUtils.log(this.getClass().getSimpleName(), "newVersion = " + newVersion);
				UiUtils.log(this.getClass().getSimpleName(), "newVersion file url = " + newVerFileUrl);
				
				// Compares the two version strings by build code; the dialog appears only when
				// this returns true.
				boolean needUpdate = ucUpdate.needUpdateByBuildCode(currentVersion, newVersion);
				
				if(needUpdate)
				{
					UiUtils.log(this.getClass().getSimpleName(), "have new version");
					dialog = UiUtils.getDialog(context, R.string.updateApp, R.string.update_need_info, R.string.update, listener_Update);
					dialog.show();
				}
				else
				{
					//如果是自动更新，则不需要显示信息
					if(isAuto)
					{
						UiUtils.log(this.getClass().getSimpleName(), "Auto-update,no new version");
					}
					else
					{
						UiUtils.log(this.getClass().getSimpleName(), "Manual-update,no new version");
						Toast.makeText(context, R.string.update_not_need_info, Toast.LENGTH_SHORT).show();
					}
				}
					
			}
			else
			{
				UiUtils.log(this.getClass().getSimpleName(), "newVerInfo = null");
			}
		}

		@Override
		protected NewVersionInfo doInBackground(Integer... input) 
		{
			// An AsyncTask instance can execute only once, so the guid parameter is appended to
			// versionUrl exactly once per task.
			versionUrl = versionUrl + "guid=" + UcUpdate.getIMEI(context);
			// input[0] is the 1 that doUpdate passes to execute.
			return ucUpdate.getNewVersionInfo(versionUrl,input[0]);
		}
		
	}

	private void showAboutUI()
	{
		Intent it = new Intent();
		it.setClass(getParent(),AboutActivity.class);
		getParent().startActivity(it);
	}
	
	private void changeAccount()
	{
		// The logout flag is set before logout runs.
		CrashHandler.getInstance().setIsLogoutStatus(true);
		UcClient.getInstance().logout(this);
		
		Intent intent = new Intent();
	    intent.setClass(this, LoginActivity.class);
	    // Tells LoginActivity, through the ChangeAccount extra, that it was opened by an account
	    // switch.
	    intent.putExtra("ChangeAccount", true);
	    startActivity(intent);
		
		// Finishing here removes this screen's listeners and cancels the update task.
		finish();
	}
	
	private void exitUC()
	{
		UiUtils.exitUC(this);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	

	@Override
	protected void onResume()
	{
		//取消状态栏通知
		UiUtils.cancelUcNotification(this);
		
		//添加断线侦听
		UcClient.getInstance().addUcClientListener(ucClientListener);
		
		//添加好友列表监听
		UcClient.getInstance().addRosterListener(rosterListener);
		
		UcPacketManager.getInstance().addPacketListener(packetListenerHelper.ucPacketListener);
		
		// Runs after packet listener registration, so the notice shown here reflects the count the
		// packet manager currently holds.
		checkNewMessage();
		
		super.onResume();
	}
    
    
	private void checkNewMessage()
	{	
		UiUtils.log(className, "AllMessage-size=" + UcPacketManager.getInstance().getAllMessageCount());
		// Any unread message (count > 0) starts the notice; zero stops it, so returning after
		// reading clears it.
		if (UcPacketManager.getInstance().getAllMessageCount() > 0)
		{
			packetListenerHelper.startMessageNotice();
		} 
		else
		{
			packetListenerHelper.stopMessageNotice();
		}
	}
	
	/**
	 * 设置返回键在Activity内其效果的响应
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Without window focus, for example while a menu or dialog is open, Back gets its
			// default handling. Otherwise the parent's task goes to the background and a status
			// notification is shown, and true is returned, so this activity is not finished.
			if(!this.hasWindowFocus())
			{
				result =super.onKeyDown(keyCode, event);
			}
			else
			{
				getParent().moveTaskToBack(true);
				UiUtils.startUcNotification(getParent());
			}
		}
		else
		{
			result =super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void finish()
	{
		//移除UcClient监听
		UcClient.getInstance().removeUcClientListener(ucClientListener);
		// The packet listener registered in onResume is removed here, together with the client and
		// roster listeners. The avatar listener stays until onDestroy.
		UcPacketManager.getInstance().removePacketListener(packetListenerHelper.ucPacketListener);
		//移除Roster监听
		UcClient.getInstance().removeRosterListener(rosterListener);
		
		// cancel(true) may interrupt a running doInBackground, and onPostExecute is then skipped,
		// so no dialog appears after the screen closes.
		updateAsyncTask.cancel(true);
		
		UiUtils.log(className, "finish()");
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		UcAvaterManager.getInstance().removeAvaterListener(avaterListener);
		super.onDestroy();
	}
	
}
