/*
 * Shows recent chat partners, grouped under date headers. initData reads the stored rows newest
 * first and resolves each bare JID into a UcContactsInfo, using the group map or the roster. Those
 * items go into contactsList, and newList is rebuilt from it as header rows for today, yesterday,
 * the day before and earlier, each followed by its contacts; newList is what RecentAdapter shows.
 * Avatar and packet listeners never touch views directly: they post to handler_FlushView, which
 * either reloads everything or only redraws, on the thread that made the handler. A row click
 * opens a group or friend chat. Back sends the parent's task to the background instead of closing
 * the screen.
 */
package cn.com.galvevio.uc.ui.recent;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcAvaterListener;
import cn.com.galvevio.uc.UcPacketListener;
import cn.com.galvevio.uc.client.MessageInfo;
import cn.com.galvevio.uc.client.SpeMessage;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcContactsInfo;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.db.LocalRecentMsgItem;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ext.group.UcGroupItem;
import cn.com.galvevio.uc.ui.AboutActivity;
import cn.com.galvevio.uc.ui.MySettingActivity;
import cn.com.galvevio.uc.ui.PacketListenerHelper;
import cn.com.galvevio.uc.ui.adapter.RecentAdapter;
import cn.com.galvevio.uc.ui.friend.FriendChatActivity;
import cn.com.galvevio.uc.ui.group.GroupChatActivity;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class RecentContactsActivity extends ListActivity {
	/**菜单及手机新浪网入口控件**/
	private ImageView iv_MenuPrompt;
	private ImageView iv_MobileSinaWeb;

	/**提示控件layout包含的控件**/
	private View view_Message;
	private ImageView iv_Message;
	private TextView tv_MessageNumber;
	
	
	/**联系人信息列表*/
	private List<SpecItem> contactsList = new ArrayList<SpecItem>();
	/**最近联系人列表（不带资源名的bareJid + 对应的最近聊天时间）*/
	private List<BarejidAndStamp> tempRecentList = new ArrayList<BarejidAndStamp>(); 
	
	/**
	 * Must exist before initData runs, since updateNewlist pushes newList into it and notifies it.
	 */
	private RecentAdapter contactsAdapter = null;
	/**
	 * Created without a Looper argument in initHandler, so messages run on the thread that called
	 * onCreate; every listener callback only posts here.
	 */
	private Handler handler_FlushView;
	
	/**
	 * Drives the unread tip views; its own ucPacketListener is added in onResume and removed in
	 * onDestroy.
	 */
	private PacketListenerHelper packetListenerHelper;
	private UcPacketListener ucPacketListener;
	private UcAvaterListener avaterListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setAdapter must come before initData because initData ends in
		// contactsAdapter.updateDataList. initHandler must come before initListener because the
		// avatar listener is registered there and posts to handler_FlushView.
		initView();
		setAdapter();
		initData();
		initHandler();
		initListener();
		// Takes the tip views found in initView, so initView has to run first.
		packetListenerHelper = new PacketListenerHelper(this,view_Message,iv_Message,tv_MessageNumber, true);

	}
	
	private void initView(){
		setContentView(R.layout.recent);
		view_Message = findViewById(R.id.RelativeLayout_RecentMsgTip);
		tv_MessageNumber = (TextView)findViewById(R.id.textView_RecentMsgTip_Number);
		iv_Message  = (ImageView)findViewById(R.id.imageView_RecentMsgTip);
		iv_MenuPrompt = (ImageView)findViewById(R.id.imageView_Recent_Menu);
		iv_MobileSinaWeb = (ImageView)findViewById(R.id.imageView_RecentMobileSinaWeb);
	}

	/**
	 * Clears all three lists before rebuilding, so repeated reloads from the handler leave no
	 * duplicates.
	 */
	private void initData()  {
		contactsList.clear();
		tempRecentList.clear();
		newList.clear();
		
		// A fresh RecentMsgDB is opened, read and closed within this call; rows arrive by id
		// descending, which sets the order inside each date group.
		RecentMsgDB recentDB = new RecentMsgDB(getApplicationContext());
		List<LocalRecentMsgItem> localMsgList = recentDB.openReadableDB().getLocalRecentMsgsFromDB(); //数据库最近聊天列表查询最近聊天时间
		recentDB.close();
		
		// tempRecentList is built one to one from localMsgList, so the loop below can index
		// localMsgList with the same i.
		tempRecentList.addAll(RecentMsgDB.getRecentBarejidList(localMsgList));
		
		UcContactsInfo info = null;
		String bareJid;
		String stamp;
		for (int i = 0; i < tempRecentList.size(); i++) {
			bareJid = localMsgList.get(i).getBarejid();	//获取不带资源名的bareJid
			stamp = localMsgList.get(i).getStamp();		//获取最近聊天时间
			String uid = UcUtils.getUcID(bareJid);
			
			if(UcPacketManager.getInstance().isGroup(bareJid)){//群组
				//因最近联系人可能由于系统没有过收到过群组信息，所以此时从群组列表中获取群信息
				UcGroupItem groupItem = UcGroup.getInstance().getGroupItemMap().get(bareJid);
				// A group missing from UcGroup's map is skipped, so it appears in neither
				// contactsList nor newList.
				if(groupItem == null){
					continue;
				}
				info = new UcContactsInfo(uid,bareJid,groupItem.getGroupname(),groupItem.getAvatar(),groupItem.getNotice(),true);
			}else{//个人
				RosterEntry re = UcClient.getInstance().getRosterEntryByUser(bareJid);
				if(re != null){
					info = new UcContactsInfo(uid,bareJid,UcClient.getInstance().getFriendName(re,true),re.getAvatar(),re.getMood(),false);
				}else{
					info = new UcContactsInfo(uid,bareJid,null,null,null,false);
				}
			}
			if (info != null) {
				info.setTime(stamp);
				contactsList.add(info);
				// newList is emptied and rebuilt from all of contactsList on each added contact, so
				// after the loop it holds every contact once, under its date header.
				newList.clear();
				updateNewlist(true, info);//解析集合，以获得时间和消息联系人信息对应关系一致的集合
			}
			
		}

	}

	private void setAdapter() {
		contactsAdapter = new RecentAdapter(this, contactsList);
		setListAdapter(contactsAdapter);
	}

	@SuppressWarnings("static-access")
	public void initHandler(){
		handler_FlushView = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				int what = msg.what;
				// Nick, avatar and mood are copied into each UcContactsInfo when it is built, so
				// an avatar change or recent-list change needs a full initData; Flush_View only
				// redraws the existing items.
				if (what == UiUtils.Flush_Avater) {// 刷新
					initData();
					contactsAdapter.notifyDataSetChanged();
				} 
				else if (what == UiUtils.Flush_View) {
					contactsAdapter.notifyDataSetChanged();
				}else if(what == UiUtils.DataChanged){
					initData();
					contactsAdapter.notifyDataSetChanged();
				}
			}
		};

	}
	
	private void initListener() {
		iv_MenuPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}

		});
		iv_MobileSinaWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.openSinaWeb(RecentContactsActivity.this);
			}

		});
		avaterListener = new UcAvaterListener(){

			Message msg = null;
			@Override
			public void avaterChanged(String uid, String url) {
				// Any avatar change, for any uid, triggers a full reload.
				msg = handler_FlushView.obtainMessage(UiUtils.Flush_Avater);
				handler_FlushView.sendMessage(msg);
			}
			
		};
		UcAvaterManager.getInstance().addAvaterListener(avaterListener);
		ucPacketListener = new UcPacketListener(){
			Message msg = null;
			@Override
			public void messageCountChanged(int count) {
				
			}

			@Override
			public void recentListChanged(String user) {
				// Only a recent-list change reloads from the database; the message and presence
				// callbacks below just redraw.
				msg = handler_FlushView.obtainMessage(UiUtils.DataChanged);
				handler_FlushView.sendMessage(msg);
			}
			@Override
			public void processMessageInfo(MessageInfo messageInfo) {
				msg = handler_FlushView.obtainMessage(UiUtils.Flush_View);
				handler_FlushView.sendMessage(msg);
			}

			@Override
			public void processPresence(Presence presence) {
				msg = handler_FlushView.obtainMessage(UiUtils.Flush_View);
				handler_FlushView.sendMessage(msg);
			}

			@Override
			public void processMessage(org.jivesoftware.smack.packet.Message message) {
				
			}

		};

	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int p, long id) {
		// Positions index newList, which mixes header rows with contacts; header rows do nothing,
		// and every other row is a UcContactsInfo taken from contactsList.
		if (!newList.get(p).getType().equals(SpecItem.LabelType.lable)) {
			UcContactsInfo info = (UcContactsInfo) newList.get(p);
			Intent intent = new Intent();
			if (info.isGroup()) { //群组聊天
				intent.setClass(this, GroupChatActivity.class);
				// Groups are opened by uid, while friends below are opened by bare JID.
				intent.putExtra("groupid", info.getUid());
				intent.putExtra("avater", info.getAvater());
				intent.putExtra("groupname", info.getNick());
				intent.putExtra("notice", info.getMood());
			} else { //个人聊天
				intent.setClass(this, FriendChatActivity.class);
				intent.putExtra("user", info.getBareJid());
				intent.putExtra("avater", info.getAvater());
				intent.putExtra("nick", info.getNick());
				intent.putExtra("mood", info.getMood());
			}
			startActivity(intent);
		}
	}
	
	
	/*******************数据分析***********************/
	
	private List<SpecItem>  newList = new ArrayList<SpecItem>();
	
    /**
     * Appends to newList without clearing it, so the caller must clear newList first or rows
     * repeat. Each non-empty bucket adds one SpeMessage header, then its contacts in contactsList
     * order. Example: two contacts from today and one from five days ago give five rows: a today
     * header, two contacts, a zhiqian header, one contact.
     */
    public void updateNewlist(boolean isNeedCompelet,UcContactsInfo info) {

		// The buckets never overlap: the first three each match one calendar date, and zhiqian
		// takes stamps before midnight two days back. A stamp dated after today matches none and
		// is not shown.
		List<SpecItem> todayList = getSubListByCondition(contactsList, MessageDateType.today);
		List<SpecItem> yesterdayList = getSubListByCondition(contactsList, MessageDateType.yesterday);
		List<SpecItem> qiantianList = getSubListByCondition(contactsList, MessageDateType.qiantian);
		List<SpecItem> zhiqianList = getSubListByCondition(contactsList, MessageDateType.zhiqian);

		//今天
		if(todayList.size() > 0){
			newList.add(new SpeMessage(SpecItem.DateType.today,SpecItem.LabelType.lable));
			appendSpecList2List(newList, todayList);
		}
		//昨天
		if(yesterdayList.size() > 0){
			newList.add(new SpeMessage(SpecItem.DateType.yesterday,SpecItem.LabelType.lable));
			appendSpecList2List(newList, yesterdayList);
		}
		//前天
		if(qiantianList.size() > 0){
			newList.add(new SpeMessage(SpecItem.DateType.beforYes,SpecItem.LabelType.lable));
			appendSpecList2List(newList, qiantianList);
		}
		//之前
		if(zhiqianList.size() > 0){
			newList.add(new SpeMessage(SpecItem.DateType.zhiqian,SpecItem.LabelType.lable));
			appendSpecList2List(newList, zhiqianList);
		}
		
		contactsAdapter.updateDataList(newList);
		contactsAdapter.notifyDataSetChanged();
	}
	//根据毫秒值获取日期
	private  String getDateString(long mills) {
		// Formats in the device's default time zone, so bucket boundaries fall at local midnight.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date(mills));
	}
	
	/**
	 * Steps back from the current moment in whole 86,400,000 ms days and keeps only the date;
	 * today adds no offset.
	 */
	private  String getDestDateStringByCondition(MessageDateType msgDateType){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		long timeMills = calendar.getTimeInMillis();                  //当前毫秒值
		if(msgDateType == MessageDateType.yesterday){//获取昨天
			// 24*60*60*1000 is 86,400,000, and three times that is 259,200,000, which still fits
			// in an int.
			timeMills = timeMills - 24*60*60*1000;
		}else if(msgDateType == MessageDateType.qiantian){//获取前天
			timeMills = timeMills - 24*60*60*1000 * 2;
		}else if(msgDateType == MessageDateType.zhiqian){//获取三天前
			timeMills = timeMills - 24*60*60*1000 * 3;
		}
		return df.format(new Date(timeMills));
	}
	 /**判断给定时间是否在三天前或更早*/
	public boolean isDestDateAtThreeDaysAgo(String itemTime){
		// itemTime must be a decimal millisecond string, or Long.parseLong throws
		// NumberFormatException. Example at 10:00 local time: the cutoff is 00:00 two days back,
		// 58 hours ago. A stamp 60 hours old gives true; one 50 hours old gives false and falls
		// into qiantian instead.
		boolean flag = false;
		
		//itemTime为毫秒值
		Date itemDate = new Date(Long.parseLong(itemTime)); 
		
		//目标时间为前天的0点0分0秒，早于该时间即为三天前或更早
		String dateStr = getDestDateStringByCondition(MessageDateType.qiantian)
		+" 00:00:00";
		// Parsed in the local time zone, so the cutoff is local midnight.
		SimpleDateFormat simpleDateFormat_NewsText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date destDate = new Date(getCalendar(simpleDateFormat_NewsText, dateStr).getTimeInMillis());
		
		if(itemDate.getTime() < destDate.getTime()){
			flag = true;
		}
		return flag;
	}
	
	/**获取SimpleDateFormat根据制定的s输出的 Calendar 对象。*/
	private static Calendar getCalendar(SimpleDateFormat sdf,String s){
		// Returns the formatter's own Calendar object, which the caller reads at once. If s is
		// null or fails to parse, the calendar is returned without being set from s.
		Calendar cd = sdf.getCalendar();
		if(s != null){
			Date d = sdf.parse(s, new ParsePosition(0)); 
			if(d != null){
				cd.setTime(d);
			}
		}
		return cd;
	}
	
    /**
     * Reads the contactsList field, so every item there must be a UcContactsInfo whose time is a
     * millisecond string. updateNewlist calls this four times, each a full pass.
     */
    public List<SpecItem> getSubListByCondition(List<SpecItem> newList,
			MessageDateType msgDateType) {
		List<SpecItem> subList = new ArrayList<SpecItem>();

		for (int i = 0; i < contactsList.size(); i++) {
			UcContactsInfo contactInfo =(UcContactsInfo)contactsList.get(i);
			// getTime() is parsed as a millisecond count, and Long.parseLong throws on anything
			// else.
			String itemDate = getDateString(Long.parseLong(contactInfo.getTime()));//获取消息的日期
			// Taken from the current clock for each item; the zhiqian branch does not use it.
			String destDate = getDestDateStringByCondition(msgDateType);           //获取目标日期
			
			// today, yesterday and qiantian match by equal date strings; zhiqian uses the midnight
			// cutoff test instead.
			if(msgDateType != MessageDateType.zhiqian){
				if(itemDate.equals(destDate)){
		    		subList.add(contactInfo);
		    	}
			} else {
				if(isDestDateAtThreeDaysAgo(contactInfo.getTime())){
		    		subList.add(contactInfo);
		    	}
			}
		}
		return subList;
	}
	/**将源集合中的数据添加到目标集合*/
	public static void appendSpecList2List(List<SpecItem> dest, List<SpecItem> source) {
	    // A null on either side adds nothing; the same item objects are added to dest in source
	    // order.
	    if(source==null || dest==null){
	      return;
	    }
	    for(int i=0; i<source.size(); i++) {
	      dest.add(source.get(i));
	      
	    }   
	  }
	
	/*******************menu*************************************/
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recent_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.recent_clear:
			clearRecentContactsList();//同时清空联系数据库里存入的联系人的JabberId
			break;
		case R.id.recent_Setting:
			showSettingUI();
			break;
			
		case R.id.recent_About:
			showAboutUI();
			break;
			
		case R.id.recent_Exit:
			exitUC();
			break;
		default:
			// An item with no case of its own and no submenu shows its title and counts as
			// handled; an item with a submenu returns false so the default handling runs.
			if (!item.hasSubMenu())
				Toast.makeText(this, item.getTitle(),
						Toast.LENGTH_SHORT).show();
			else
				result = false;
			break;
		}
		return result;

	}
	
	private void clearRecentContactsList() {
		// Empties the database table, UcPacketManager's recent list and both local lists.
		RecentMsgDB recentDB = new RecentMsgDB(getApplicationContext());
		recentDB.openReadableDB().deleteAll();   //清空聊天记录数据库,RecentMsgDB的JabberId联系数据库的表，执行删除记录操作
		recentDB.close();
		UcPacketManager.getInstance().clearRecentList();
		newList.clear();
		contactsList.clear();
		// Installs a new RecentAdapter over the now empty contactsList rather than notifying the
		// old one.
		setAdapter();
		
	}
	
	private void showSettingUI() {
		Intent it = new Intent();
		// Starts through the parent activity, so this screen must be hosted in one; a null parent
		// would throw here.
		it.setClass(this.getParent(), MySettingActivity.class);
		this.getParent().startActivity(it);
	}
	
	private void showAboutUI() {
		Intent it = new Intent();
		it.setClass(this, AboutActivity.class);
		startActivity(it);
	}
	
	private void exitUC() {
		UiUtils.exitUC(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does not finish this screen: the parent's task moves to the background and a
			// notification starts, so all listeners stay registered.
			this.getParent().moveTaskToBack(true);
			UiUtils.startUcNotification(getParent());
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Cancels the notification started on Back, queues a DataChanged reload and registers both
		// packet listeners; onDestroy removes them.
		UiUtils.cancelUcNotification(this);
		handler_FlushView.sendMessage(handler_FlushView.obtainMessage(UiUtils.DataChanged));
		UcPacketManager.getInstance().addPacketListener(ucPacketListener);
		UcPacketManager.getInstance().addPacketListener(packetListenerHelper.ucPacketListener);
		checkNewMessage();
		super.onResume();
	}

	/**
	 * Shows or hides the unread tip from the global message count at the moment of resume.
	 */
	private synchronized void checkNewMessage() {
		UiUtils.log(getClass().getSimpleName(), "AllMessage-size="
				+ UcPacketManager.getInstance().getAllMessageCount());

		if (UcPacketManager.getInstance().getAllMessageCount() > 0) {
			packetListenerHelper.startMessageNotice();
		} else {
			packetListenerHelper.stopMessageNotice();
		}
	}

	public void finish() {
		// Only this screen's own packet listener is removed here; the avatar and helper listeners
		// are removed in onDestroy.
		UcPacketManager.getInstance().removePacketListener(ucPacketListener);
		super.finish();
		UiUtils.log(getClass().getSimpleName(), "finish()");
	}

	@Override
	protected void onDestroy() {
		// The tab host destroys this screen without finish, so the listeners go here too.
		UcAvaterManager.getInstance().removeAvaterListener(avaterListener);
		UcPacketManager.getInstance().removePacketListener(ucPacketListener);
		UcPacketManager.getInstance().removePacketListener(packetListenerHelper.ucPacketListener);
		super.onDestroy();
	}
	
/*******************************存放联系人列表时可以查询时间的符号***************************************/
	
	enum MessageDateType{
		/**
		 * One bucket per date header; updateNewlist pairs qiantian with
		 * SpecItem.DateType.beforYes.
		 */
		today,yesterday,qiantian,zhiqian
	}

}
