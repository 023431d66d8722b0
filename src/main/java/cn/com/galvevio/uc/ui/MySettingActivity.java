package cn.com.galvevio.uc.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.ui.friend.FriendDetailsActivity;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import org.jivesoftware.smackx.packet.VCard;

/**
 * 我的界面Activity
 * 
 */
public class MySettingActivity extends UcActivity {
	private ImageView iv_Avater;
	private ImageView iv_Status;
	private TextView tv_Nick;
	private TextView tv_Mood;
	private TextView tv_MyStatus;
	private CheckBox cb_ShareLocation;
	private CheckBox cb_Vibrator;
	private CheckBox cb_Music;
	private CheckBox cb_AcceptGroupMsg;
	private String nick;
	private String mood;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views must be bound before the nickname, mood and checkbox states are filled in,
		// because those steps write into fields set by initView.
		super.onCreate(savedInstanceState);
				
		initView();
		setNickAndMood();		
		initOtherSettingValues();
		setListener();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		// The layout must be set before any findViewById call, or every lookup returns null.
		setContentView(R.layout.my_setting);
		initTitleView();
		initOtherViews();
	}
	private void initTitleView() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayout_Title);
		// The title text view lives in the inflated layout, so it can only be found after the
		// layout is added to the container.
		layout.addView(LayoutInflater.from(this).inflate(R.layout.title_without_icon, null));
		TextView tv_Title = (TextView)findViewById(R.id.textView_Title);
		tv_Title.setText(R.string.setting);
	}
	private void initOtherViews(){
		iv_Avater = (ImageView)findViewById(R.id.imageView_MySettings_Avater);
		iv_Status = (ImageView)findViewById(R.id.imageView_MySettings_Status);
		tv_Nick = (TextView)findViewById(R.id.textView_MySettings_Nick);
		tv_Mood = (TextView)findViewById(R.id.textView_MySettings_Mood);
		tv_MyStatus = (TextView)findViewById(R.id.textView_MySettings_Status);
		cb_ShareLocation = (CheckBox)findViewById(R.id.checkBox_MySettings_ShareLocation);
		cb_Music = (CheckBox)findViewById(R.id.checkBox_MySettings_Music);
		cb_Vibrator = (CheckBox)findViewById(R.id.checkBox_MySettings_Vibrator);
		cb_AcceptGroupMsg = (CheckBox)findViewById(R.id.checkBox_MySettings_AcceptGroupMsg);
	}
	/**
	 * 设置用户昵称和心情
	 */
	private void setNickAndMood(){		
		// The local UC ID is the fallback nickname when there is no vCard or it has no nickname.
		nick = UcClient.getInstance().getLocalUcID();
		VCard myVCard = UcClient.getInstance().getMyVCard();
		if (myVCard != null) {			
			if (myVCard.getNickName() != null) {
				nick = myVCard.getNickName();
			}
			// The mood stays null when there is no vCard, which leaves the mood text empty.
			mood = myVCard.getField("x-mood");
		}
		
		tv_Nick.setText(nick);
		tv_Mood.setText(mood);
	}
	/**
	 * 初始化“分享位置”、“声音”、“震动”、“接收群消息”的选中状态
	 */
	private void initOtherSettingValues(){
		// These keys and defaults must match whatever writes them through UcPacketManager.
		SharedPreferences settings = getSharedPreferences("LOGIN_INFOS", MODE_PRIVATE);
		cb_ShareLocation.setChecked(settings.getBoolean("ShareLocation", false));
		// The checkbox means "sound on", while the stored flag means "muted", so the value is
		// inverted here and again when saving.
		cb_Music.setChecked(!settings.getBoolean("Mutely", false));
		cb_Vibrator.setChecked(settings.getBoolean("OpenVibrator", false));
		// Group messages are accepted by default, unlike the other three settings, which default
		// to off.
		cb_AcceptGroupMsg.setChecked(settings.getBoolean("AcceptGroupMsg", true));	
	}
	/**
	 * 设置头像和状态消息
	 */
	private void setMyStatusInfo(){
		//设置头像
		UcAvaterManager.getInstance().setMyAvatar(this, iv_Avater, iv_Status, false);
		
		//设置状态消息
		tv_MyStatus.setText(UiUtils.getStatusResId(UcClient.getInstance().getMyPresence()));	
	}
	
	/**
	 * 设置模块的事件监听
	 */
	private void setListener(){
		// One listener serves all rows and dispatches by view id. The clicks land on the row
		// views, so the checkboxes are toggled in code rather than by direct taps.
		View.OnClickListener listener = new View.OnClickListener() {
			int vid = -1;			
			public void onClick(View v) {
				vid = v.getId();
				switch (vid) {
					case R.id.View_MySettings_MyStatus:
						showChangeStatusUI();						
						break;
					case R.id.View_MySettings_MyDetails:
						showDetailsUI();
						break;
					case R.id.View_MySettings_ShareLocation:
						changeShareLocation();
						break;
					case R.id.View_MySettings_Music:
						changerMusic();						
						break;

					case R.id.View_MySettings_Vibrator:
						changeVibrator();
						break;
					case R.id.View_MySettings_AcceptGroupMsg:
						changeAcceptGroupMsg();
						break;
					case R.id.View_MySettings_AccountSetting:
						showAccountSettingUI();
						break;
				}
			}
		};
		findViewById(R.id.View_MySettings_MyStatus).setOnClickListener(listener);
		findViewById(R.id.View_MySettings_MyDetails).setOnClickListener(listener);
		findViewById(R.id.View_MySettings_ShareLocation).setOnClickListener(listener);
		findViewById(R.id.View_MySettings_Music).setOnClickListener(listener);
		findViewById(R.id.View_MySettings_Vibrator).setOnClickListener(listener);
		findViewById(R.id.View_MySettings_AcceptGroupMsg).setOnClickListener(listener);
		findViewById(R.id.View_MySettings_AccountSetting).setOnClickListener(listener);
	}
	/**
	 * “我的状态”
	 */
	private void showChangeStatusUI() {
		Intent intent = new Intent();
		intent.setClass(MySettingActivity.this, StatusDialogActivity.class);
		startActivity(intent);
	}
	/**
	 * “我的信息”
	 */
	private void showDetailsUI() {
		Intent it = new Intent();
		it.setClass(MySettingActivity.this, FriendDetailsActivity.class);
		// This opens the details screen for the user's own account, using the same extras as a
		// friend's details.
		it.putExtra("user", UcUtils.getFriendBareJidByUCID(UcClient.getInstance().getLocalUcID()));
		it.putExtra("uid", UcClient.getInstance().getLocalUcID());
		it.putExtra("title", getString(R.string.my_information).toString());
		startActivity(it);
	}
	
	
	
	/**
	 * “分享位置”
	 */
	private void changeShareLocation() {
		// The checkbox is toggled first so that the saved value is the new state.
		cb_ShareLocation.toggle();
		UcPacketManager.getInstance().setAndSaveShareLocation(MySettingActivity.this,cb_ShareLocation.isChecked());
	}

	/**
	 * “静音”
	 */
	private void changerMusic() {
		cb_Music.toggle();
		// Sound on (checked) is stored as muted = false.
		UcPacketManager.getInstance().setAndSaveMutely(MySettingActivity.this,!cb_Music.isChecked());
	}
	
	/**
	 * “震动”
	 */
	private void changeVibrator() {
		cb_Vibrator.toggle();
		UcPacketManager.getInstance().setAndSaveOpenVibrator(MySettingActivity.this,cb_Vibrator.isChecked());
	}
	/**
	 * "接收群消息"
	 */
	private void changeAcceptGroupMsg(){
		cb_AcceptGroupMsg.toggle();
		UcPacketManager.getInstance().setAndSaveAccessGroupMsg(MySettingActivity.this,cb_AcceptGroupMsg.isChecked());
	}
	/**
	 * “帐号设置”
	 */
	private void showAccountSettingUI() {
		Intent intent = new Intent();
		intent.setClass(MySettingActivity.this, AccountSettingActivity.class);
		startActivity(intent);
	}
	
	
	@Override
	protected void onPause() {		
		super.onPause();
	}

	/**
	 * 激活activity时刷新头像和状态
	 */
	@Override
	protected void onResume() {
		// This runs on every return to the foreground, so the avatar and status are refreshed
		// after StatusDialogActivity changes the presence.
		setMyStatusInfo();
		super.onResume();
	}
	
	
}
