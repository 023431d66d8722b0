/*
 * Manages one roster contact: it shows the contact's avatar, mood and display name, lets the user
 * edit the remark name, and can open FriendDetailsActivity. onCreate finds the views, fills in
 * contact data, then builds the handler and the roster listener. Roster updates for this contact
 * are forwarded as EntriesUpdated messages to the handler, created on the UI thread, which
 * refreshes the name. Remark edits and deletion are also posted to that handler, which on success
 * refreshes the name or closes the screen. The listener is registered in onResume and removed in
 * finish and onDestroy.
 */
package cn.com.galvevio.uc.ui.friend;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.UcActivity;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

/*
 *1 可以修改备注
 *2 可以查看详情
 *3 删除好友（待完成）
 */
public class FriendsManagementActivity extends UcActivity{
	
	/**
	 * Roster address from the intent; it is the key for roster lookups, update filtering, renaming
	 * and deletion.
	 */
	private String user;
	
	private String nick;
	
	/**
	 * Derived from user through UcUtils.getUcID and passed on to the details screen.
	 */
	private String uid;
	
	private String mood;
	
	private String avater;
	
	private ImageView iv_Avater;
	
	private TextView tv_Mood;
	
	private TextView tv_Nick;
	
	private TextView tv_NickModify;
	
	private Dialog dialog_Delete;
	
	private Dialog dialog_ModifyRemarks;
	
	private EditText et_Message;
	
	private RosterListener rosterListener;
	
	private Handler handler;

	/**
	 * The handler and listener must both exist before onResume registers the listener, because the
	 * listener's callbacks send messages through the handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initFriendInfo();
		initHandler();
		initListener();
	}

	private void initView() {
		setContentView(R.layout.friends_management);
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		View tv = LayoutInflater.from(this).inflate(R.layout.title_without_icon,
				null);
		ll.addView(tv);
		
		((TextView)findViewById(R.id.textView_Title)).setText(R.string.friend_management);
		
		iv_Avater=(ImageView) findViewById(R.id.imageView_FriendManagement_Avater);
		tv_Nick=(TextView)findViewById(R.id.textView_FriendManagement_Nick);
		tv_Mood =(TextView)findViewById(R.id.textView_FriendManagement_Mood);
		tv_NickModify=(TextView)findViewById(R.id.textView_FriendManagement_CurrentNick);
		
	}
	
	private void initFriendInfo(){
		user = getIntent().getStringExtra("user");
		uid=UcUtils.getUcID(user);
		
		// If the contact is not in the roster, avater and mood stay null and are still passed to
		// the avatar manager and the mood view.
		RosterEntry userEntry=UcClient.getInstance().getRosterEntryByUser(user);
		
		if(userEntry!=null){
			avater=userEntry.getAvatar();
			mood=userEntry.getMood();
		}
		
		UcAvaterManager.getInstance().setManagementAvater(this, avater, iv_Avater);
		tv_Mood.setText(mood);
		setFriendNick();
	}
	
	private void setFriendNick(){
				// The entry is looked up again on every call, so a changed remark name shows after
				// an update. The same name also becomes the hint of the current-name view.
				RosterEntry re = UcClient.getInstance().getRosterEntryByUser(user);
				nick = UcClient.getInstance().getFriendName(re, true);
				tv_Nick.setText(nick);
				tv_NickModify.setHint(nick);
	}
	
	private void initHandler(){
		handler=new Handler(){
			
			// Keeps the most recent message code; only EntriesUpdated causes any action.
			int w=0;
			
			@Override
			public void handleMessage(Message msg) {
				w=msg.what;
				
				if(w==UiUtils.EntriesUpdated){
					setFriendNick();
				}
			}
		};
	}
	
	private void initListener() {
		rosterListener=new RosterListener(){

			// A single message field is reused across callbacks and reassigned before each send.
			Message msg=null;
			
			@Override
			public void entriesAdded(Collection<String> addresses) {

			}

			@Override
			public void entriesUpdated(Collection<String> addresses) {
				// 涉及修改备注名称
				if (addresses.contains(user)) {
					// 如果自己的名称修改了
					msg=handler.obtainMessage(UiUtils.EntriesUpdated);
					handler.sendMessage(msg);
				}

			}

			@Override
			public void entriesDeleted(Collection<String> addresses) {
				//删除某个成员
			}

			@Override
			public void presenceChanged(Presence presence) {
				UiUtils.log(getClass().getSimpleName(), "presenceChanged:" + presence.getFrom()+" "+presence.getType());
				
			}
		};
		
		
		
		View.OnClickListener clickListener= new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id =v.getId();
				
				// Only the remark and details entries are handled here; the delete entry shares
				// this listener but has no case and is hidden below.
				switch(id){
				//修改备注
				case R.id.View_FriendManagement_ModifyRemarks:
					showModifyRemarksDialog();
					break;
				//查看详情
				case R.id.View_FriendManagement_Detailed_Info:
					showDetailsUI();
					break;
				}
			}
		};
		
		
		findViewById(R.id.View_FriendManagement_ModifyRemarks).setOnClickListener(clickListener);
		findViewById(R.id.View_FriendManagement_Detailed_Info).setOnClickListener(clickListener);
		findViewById(R.id.View_FriendManagement_Delete).setOnClickListener(clickListener);
		findViewById(R.id.View_FriendManagement_Delete).setVisibility(View.GONE);
		
	}
	
	private void modifyFriendName(final String user, final String name){
		
		
		// The rename runs inside a Runnable posted to the handler, so it runs on the UI thread. A
		// non-success return code gives no feedback.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				int ret=UcClient.getInstance().modifyFriendName(FriendsManagementActivity.this,user,name);
				
				if(ret==UcRetCode.Success){
					
				
				//成功还不够，应该刷新
				setFriendNick();
				UiUtils.ucToast(FriendsManagementActivity.this,R.string.modifyRemarksSuccess);
				
				}
				
			}
		});
		
	}
	
	private void showModifyRemarksDialog(){
		//显示备注对话框
		if(dialog_ModifyRemarks==null){
			
			// The dialog and its listeners are built once and reused; later calls only reset the
			// text and show it again.
			dialog_ModifyRemarks=new Dialog(this, R.style.Theme_CustomDialog);
			dialog_ModifyRemarks.setContentView(R.layout.custom_dialog_modify_remarks);
			dialog_ModifyRemarks.setCancelable(true);
			
			et_Message=(EditText) dialog_ModifyRemarks.findViewById(R.id.editText_Remarks);

			Button bt_Ok=(Button) dialog_ModifyRemarks.findViewById(R.id.bt_ModifyRemarks_ok);
			Button bt_Cancel=(Button) dialog_ModifyRemarks.findViewById(R.id.bt_ModifyRemarks_cancel);
			
			View.OnClickListener okListener=new View.OnClickListener() {
				
				String name=null;
				
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the name is read; the EditText keeps its
					// text, so the read still works.
					dialog_ModifyRemarks.dismiss();
					
					name=et_Message.getText().toString();
					
					// The name is sent exactly as typed, including an empty string.
					modifyFriendName(user,name);
				}
			};
			
			bt_Ok.setOnClickListener(okListener);
			bt_Cancel.setOnClickListener(UiUtils.getCancelListener(dialog_ModifyRemarks));
		}
		
		// The field is prefilled with the current name and fully selected, so typing replaces it.
		et_Message.setText(nick);
		et_Message.selectAll();
		
		if(dialog_ModifyRemarks!=null)
			dialog_ModifyRemarks.show();
		
	}
	
	private void showDetailsUI(){
		Intent it=new Intent();
		it.setClass(FriendsManagementActivity.this, FriendDetailsActivity.class);
		it.putExtra("user", user);
		it.putExtra("uid", uid);
		startActivity(it);
	}
	
	
	
	protected void showDeleteFriendDialog() {
        
		if(dialog_Delete==null){
			// The dialog is built once, like the remark dialog; confirming it dismisses it and
			// posts deleteFriend.
			dialog_Delete = new Dialog(this, R.style.Theme_CustomDialog);
			dialog_Delete.setContentView(R.layout.custom_dialog_text);
			dialog_Delete.setCancelable(true);

			TextView tv_Title = (TextView) dialog_Delete
					.findViewById(R.id.textView_TextCustomDialogTitle);
			TextView tv_Message = (TextView) dialog_Delete
					.findViewById(R.id.textView_TextCustomDialogMessage);
			Button bt_Ok = (Button) dialog_Delete
					.findViewById(R.id.bt_ok_TextCustomDialog);
			Button bt_Cancel = (Button) dialog_Delete
					.findViewById(R.id.bt_cancel_TextCustomDialog);
			
			tv_Title.setText(R.string.friendsManagement_Delete);
			// The message shows the name and ID on two lines, both captured when the dialog is
			// first built.
			tv_Message.setText(nick+"\n"+"("+uid+")");
			
			View.OnClickListener okListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog_Delete.dismiss();
					deleteFriend(user);
					
				}
			};

			bt_Ok.setOnClickListener(okListener);
			bt_Cancel.setOnClickListener(UiUtils
					.getCancelListener(dialog_Delete));

		}
			
		if(dialog_Delete!=null)
			dialog_Delete.show();
		
        
    }
	
	private void deleteFriend(final String user){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// On success a toast is shown and finish is called, which also unregisters the
				// roster listener; a failure code gives no feedback.
				int ret=UcClient.getInstance().deleteFriend(FriendsManagementActivity.this, user);
				
				if(ret==UcRetCode.Success){
					UiUtils.ucToast(FriendsManagementActivity.this, R.string.deleteFriendSuccess);
					FriendsManagementActivity.this.finish();
				}
			}
		});
		
	}
	
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The listener is added on every resume and removed in finish and onDestroy.
		UcClient.getInstance().addRosterListener(rosterListener);
		super.onResume();
	}
	
	@Override
	public void finish() {
		// The listener is removed before the activity finishes, so roster updates stop reaching
		// this screen's handler.
		UcClient.getInstance().removeRosterListener(rosterListener);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Also when the system destroys this screen without finish.
		UcClient.getInstance().removeRosterListener(rosterListener);
		super.onDestroy();
	}

}
