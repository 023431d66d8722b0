/*
 * Shows one group's avatar, name and notice, and links to two other group screens. onCreate must
 * run initView, initInfo and initListener in that order: initInfo writes into the views that
 * initView looks up, and initListener attaches to them. The "user" intent extra is the only input.
 * It selects the cached group entry, and groupid is derived from it. The details screen receives
 * user, while the members screen receives groupid.
 */
package cn.com.galvevio.uc.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ext.group.UcGroupItem;
import cn.com.galvevio.uc.ui.UcActivity;
import cn.com.galvevio.uc.util.UcUtils;

public class GroupManagementActivity extends UcActivity {

	/**
	 * Set once from the launching intent and reused as the extra for the details screen.
	 */
	private String user;
	private String groupid;
	private String groupname;
	private String avater;
	private String notice;

	private ImageView iv_Avater = null;
	private TextView tv_Name = null;
	private TextView tv_Notice = null;

	private View v_GroupInfo = null;
	private View v_GroupMunbers = null;
	private View v_AcceptMessage = null;
	private CheckBox cb_AcceptMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must come first, or the view fields are still null when initInfo and
		// initListener use them.
		initView();
		initInfo();
		initListener();
	}

	private void initView() {
		setContentView(R.layout.groups_management);

		LinearLayout titlelayout = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		// The title bar is inflated with no parent and then added to the title container, so the
		// textView_Title lookup below can find its text view.
		titlelayout.addView(LayoutInflater.from(this).inflate(
				R.layout.title_without_icon, null));

		TextView titleTV = (TextView) findViewById(R.id.textView_Title);
		titleTV.setText(R.string.group_management);

		iv_Avater = (ImageView) findViewById(R.id.imageView_GroupManagement_Avater);
		tv_Name = (TextView) findViewById(R.id.textView_GroupManagement_Name);
		tv_Notice = (TextView) findViewById(R.id.textView_GroupManagement_Notice);

		v_GroupInfo = findViewById(R.id.View_GroupManagement_ViewInfo);
		v_GroupMunbers = findViewById(R.id.View_GroupManagement_ViewMumbers);
		v_AcceptMessage = findViewById(R.id.View_GroupManagement_AcceptMessage);
		cb_AcceptMessage = (CheckBox) findViewById(R.id.checkBox_GroupManagement_AcceptMessage);
	}

	private void initInfo() {
		user = getIntent().getStringExtra("user");
		// The derived id is what the avatar manager and the members screen receive, not the raw
		// user string.
		groupid = UcUtils.getUcID(user);

		final UcGroupItem groupItem = UcGroup.getInstance()
				.getGroupItemMap().get(user);
		// If the group is not in the cache, avater, groupname and notice stay null and are passed
		// on unchanged.
		if (null != groupItem) {
			avater = groupItem.getAvatar();
			groupname = groupItem.getGroupname();
			notice = groupItem.getNotice();
		}

		UcAvaterManager.getInstance().setGroupAvater(this, groupid, avater,
				iv_Avater, false);
		tv_Name.setText(groupname);
		tv_Notice.setText(notice);
	}

	private void initListener() {
		// One listener serves all three rows and picks the action by the clicked view's id; any
		// other id does nothing.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.View_GroupManagement_AcceptMessage:
					changeAcceptMessageOption();
					break;
				case R.id.View_GroupManagement_ViewInfo:
					showDetailsUI();
					break;
				case R.id.View_GroupManagement_ViewMumbers:
					showGroupUsersUI();
					break;
				default:
					break;
				}
			}
		};

		v_AcceptMessage.setOnClickListener(listener);
		v_GroupInfo.setOnClickListener(listener);
		v_GroupMunbers.setOnClickListener(listener);

		// The accept-message row still has the listener attached, but with GONE it takes no space
		// and gets no taps.
		v_AcceptMessage.setVisibility(View.GONE);
	};

	private void changeAcceptMessageOption() {
		// This only flips the checkbox state; nothing here stores the new choice.
		cb_AcceptMessage.toggle();
	}

	private void showDetailsUI() {
		Intent it = new Intent();
		it.setClass(this, GroupDetailsActivity.class);
		it.putExtra("user", user);
		startActivity(it);
	}

	private void showGroupUsersUI() {
		Intent it = new Intent();
		it.setClass(this, GroupUsersActivity.class);
		it.putExtra("groupid", groupid);
		startActivity(it);
	}
}
