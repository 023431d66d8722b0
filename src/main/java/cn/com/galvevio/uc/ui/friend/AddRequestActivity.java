/*
 * Handles one incoming friend request. The screen reads the packet id, the attached message and
 * the requester's UID from the launching intent, and shows the message. On opening, it removes the
 * stored request presence from UcPacketManager by packet id. Each of the three choices sends a
 * subscription presence to the requester through UcClient, and every click then closes the screen.
 * "Agree and add" also adds the requester as a friend in the "other contacts" group.
 */
package cn.com.galvevio.uc.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.ui.UcActivity;
import cn.com.galvevio.uc.util.UcUtils;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;

public class AddRequestActivity extends UcActivity {

	private TextView tv_Title;
	
	
	private TextView tv_info = null;//附加信息
	private TextView tv_AgreeAndAdd = null;
	private TextView tv_Agree = null;
	private TextView tv_Refuse = null;
	
	private String packetID = null;
	private String info = null;
	private String uid = null;
	private String user = null;
	private Presence presence = null;
	/**
	 * Replaced in initInfo by a one-element array, so the initial five slots are never used.
	 */
	private String[] groupsToAdd = new String[5];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		initView();
		initInfo();
		addListener();
		
	}

	private void initView() {
		setContentView(R.layout.add_request);
		
		LinearLayout topBarLayout_LinearLayout = 
			(LinearLayout)findViewById(R.id.LinearLayout_Title);
		topBarLayout_LinearLayout.addView(
			LayoutInflater.from(this).inflate(R.layout.title_without_icon, null));
		tv_Title = (TextView)findViewById(R.id.textView_Title);
		
		
		
		tv_info = (TextView)findViewById(R.id.textView_AddRequest_Info);
		tv_AgreeAndAdd = (TextView)findViewById(R.id.textView_AddRequest_AgreeAndAdd);
		tv_Agree = (TextView)findViewById(R.id.textView_AddRequest_Agree);
		tv_Refuse = (TextView)findViewById(R.id.textView_AddRequest_Refuse);
	}

	private void initInfo() {
		tv_Title.setText(R.string.system_message);
		
		Intent intent = getIntent();
		packetID = intent.getStringExtra("id");
		info = intent.getStringExtra("info");
		uid = intent.getStringExtra("uid");
		// Presences are addressed to this bare JID, derived from the requester's UID.
		user = UcUtils.getFriendBareJidByUCID(uid);
		
		tv_info.setText(info);
		groupsToAdd = new String[]{getString(R.string.group_other_contacts)};
		
		// Done as soon as the screen opens, so the pending request is dropped whether or not the
		// user then picks an answer.
		UcPacketManager.getInstance().removePresence(packetID);
	}
	
	
	private void addListener() {
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int vid = v.getId();
				
				switch (vid) {
				case R.id.textView_AddRequest_AgreeAndAdd:
					agreeAndAdd();
					break;
					
				case R.id.textView_AddRequest_Agree:
					agree();
					break;

				case R.id.textView_AddRequest_Refuse:
					refuse();
					break;
					
				default:
					break;
				}
				// Runs after every click, whatever branch matched, so each choice is answered at
				// most once per screen.
				finish();
				
			}
			
		};
		
		tv_AgreeAndAdd.setOnClickListener(onClickListener);
		tv_Agree.setOnClickListener(onClickListener);
		tv_Refuse.setOnClickListener(onClickListener);
		
	}

	
	/**
	 * 同意并且添加此联系人
	 */
	private void agreeAndAdd() {
		// Approves the request first, then sends this user's own add-friend request into the
		// single "other contacts" group.
		agree();
		UcClient.getInstance().addFriend(AddRequestActivity.this, uid, null, groupsToAdd);
	}
	
	private void agree() {
		// A subscribed presence approves the requester's subscription, letting them see this
		// user's presence.
		presence = new Presence(Type.subscribed);
		presence.setTo(user);
		UcClient.getInstance().sendPresence(AddRequestActivity.this, presence);
	}
	
	private void refuse() {
		// An unsubscribed presence refuses the subscription request.
		presence = new Presence(Type.unsubscribed);
		presence.setTo(user);
		UcClient.getInstance().sendPresence(AddRequestActivity.this, presence);
	}
}
