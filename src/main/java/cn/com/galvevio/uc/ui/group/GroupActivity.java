/*
 * Shows the client's joined groups as a single expandable group and keeps a new-message tip up to
 * date. Callbacks from UcClient and UcAvaterManager post message codes to handler_FlushView, which
 * runs on the UI thread and either refreshes the adapter, rebuilds the list from UcGroup, or
 * reveals the initializing text. The list is built only when a successful group-progress report
 * arrives, not in onCreate. PacketListenerHelper owns the tip views; its packet listener is added
 * in onResume and removed in finish, the client listener is removed in finish, and the avatar
 * listener is removed in onDestroy.
 */
package cn.com.galvevio.uc.ui.group;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcAvaterListener;
import cn.com.galvevio.uc.UcClientListener;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ext.group.UcGroupInfo;
import cn.com.galvevio.uc.ext.group.UcGroupItem;
import cn.com.galvevio.uc.ui.AboutActivity;
import cn.com.galvevio.uc.ui.MySettingActivity;
import cn.com.galvevio.uc.ui.PacketListenerHelper;
import cn.com.galvevio.uc.ui.adapter.GroupAdapter;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends ListActivity {

	private String className = null;

	private GroupAdapter mAdapter;

	/**
	 * Holds exactly one UcGroupInfo wrapping ucGroupItemList, which is why item clicks always read
	 * group 0.
	 */
	private List<UcGroupInfo> ucGroupInfoList = new ArrayList<UcGroupInfo>();

	private List<UcGroupItem> ucGroupItemList = new ArrayList<UcGroupItem>();

	public static List<Integer> expandGroupIds = new ArrayList<Integer>();
 
	private TextView tv_InitGourps;

	private PacketListenerHelper packetListenerHelper;

	private View view_Message;

	private ImageView iv_Message;

	private TextView tv_MessageNumber;
	
	private UcClientListener ucClientListener;
	private UcAvaterListener avaterListener;
	
	private Handler handler_FlushView;
	
	private ImageView iv_MenuPrompt, iv_MobileSinaWeb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();

		registerForContextMenu(getListView());
		
		// Must follow initView, because the helper is given the message tip views that initView
		// looks up.
		packetListenerHelper = new PacketListenerHelper(this, view_Message, iv_Message, tv_MessageNumber, false);
		
		// The handler is created before the listeners are registered, so any callback that posts
		// to handler_FlushView finds it non-null.
		initHandler();
		initListener();
	}

	private void initView() {
		className = getClass().getSimpleName();
		setContentView(R.layout.group);

		tv_InitGourps = (TextView) findViewById(R.id.textView_Group_InitInfo);

		view_Message = findViewById(R.id.RelativeLayout_GroupMsgTip);
		tv_MessageNumber = (TextView) findViewById(R.id.textView_GroupMsgTip_Number);
		iv_Message = (ImageView) findViewById(R.id.imageView_GroupMsgTip);

		iv_MenuPrompt = (ImageView) findViewById(R.id.imageView_GroupMenu);
		
		iv_MobileSinaWeb = (ImageView) findViewById(R.id.imageView_GroupMobileSinaWeb);
	}

	private void initData() {
		// convert the data of Model to List.
		tv_InitGourps.setVisibility(View.INVISIBLE);

		// Both lists are cleared before refilling, so a repeated success report replaces the
		// groups instead of appending duplicates; a fresh adapter is then installed each time.
		ucGroupInfoList.clear();
		ucGroupItemList.clear();
		ucGroupItemList.addAll(UcGroup.getInstance().getUCGroupList());
		ucGroupInfoList.add(new UcGroupInfo(getString(R.string.group), ucGroupItemList));
		mAdapter = new GroupAdapter(this, ucGroupInfoList);

		setListAdapter(mAdapter);

		// Set only after the adapter is in place, so the helper sees the join as finished only
		// once the list can be shown.
		packetListenerHelper.isJoinOver = true;
	}

	public void initHandler() {
		handler_FlushView = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int i = msg.what;

				// Dispatches on the code posted by the listeners below: avatar refresh, join
				// finished, or still initializing.
				if (i == UiUtils.Flush_Avater) {
					// Avatar changes can arrive before the first successful join, while no adapter
					// exists yet.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				} else if (i == UiUtils.JoinGroupSuccess) {
					initData();
					checkNewMessage();
				} else if (i == UiUtils.DoIniting) {
					tv_InitGourps.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	private void initListener() {
		// Listener item click.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adpter, View view,
					int postion, long id) {
				if (postion > -1) {
					// The click position indexes group 0's item list directly, so the adapter must
					// show items in the same order as that list.
					UcGroupItem ucGroupItem = mAdapter.getGroup(0).getGroupList().get(postion);
					packetListenerHelper.openGroupChatUI(GroupActivity.this, ucGroupItem);
				}
			}

		});

		iv_MenuPrompt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupActivity.this.openOptionsMenu();
			}

		});
		
		iv_MobileSinaWeb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.openSinaWeb(GroupActivity.this);
			}

		});

		avaterListener=new UcAvaterListener() {
			Message msg = null;

			@Override
			public void avaterChanged(String uid, String url) {
				// Posting through the handler moves the refresh onto the thread that created it,
				// the UI thread, since onCreate runs there.
				msg = handler_FlushView.obtainMessage(UiUtils.Flush_Avater);
				handler_FlushView.sendMessage(msg);
			}
		};
		
		UcAvaterManager.getInstance().addAvaterListener(avaterListener);
		
		ucClientListener = new UcClientListener() {

			Message msg = null;

			@Override
			public void netWorkError() {
			}
			
			@Override
			public void loginAnotherAndroidPhone() {
				
			}

			@Override
			public void reconnectionSuccessful() {
			}

			@Override
			public void reconnecting() {
			}

			@Override
			public void onUcGroupProgress(int progress) {
				// Only UcRetCode.Success rebuilds the list; every other progress value shows the
				// initializing text instead.
				if (progress == UcRetCode.Success) {
					msg = handler_FlushView
							.obtainMessage(UiUtils.JoinGroupSuccess);
					handler_FlushView.sendMessage(msg);
				} else {
					msg = handler_FlushView.obtainMessage(UiUtils.DoIniting);
					handler_FlushView.sendMessage(msg);
				}
			}

		};
		
		UcClient.getInstance().addUcClientListener(ucClientListener);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The packed position is split into a type plus group and child offsets; for example, a
		// child row yields both groupPos and childPos, while a group row yields only groupPos.
		ExpandableListView.ExpandableListContextMenuInfo info =(ExpandableListView.ExpandableListContextMenuInfo) item
		.getMenuInfo();
		String title = ((TextView) info.targetView).getText().toString();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		// Here we have the child offset within the group and the group position.
		Toast.makeText(this, title + ": Child " + childPos+ " clicked in group " +groupPos, Toast.LENGTH_SHORT).show();
		return true;
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		// Here we have the group offset.
		Toast.makeText(this,title + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT).show();
		return true;
		}
		// Any other packed type leaves the selection unhandled.
		return false;
	}

	@Override
	public void finish() {
		// The client and packet listeners are dropped here, while the avatar listener is removed
		// only in onDestroy.
		UcClient.getInstance().removeUcClientListener(ucClientListener);
		UcPacketManager.getInstance().removePacketListener(packetListenerHelper.ucPacketListener);

		super.finish();
	}

	@Override
	protected void onDestroy() {
		UcAvaterManager.getInstance().removeAvaterListener(avaterListener);
		super.onDestroy();

		UiUtils.log(className, "finish()");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Clears the status-bar notification, re-registers the packet listener and refreshes the
		// tip before the superclass resumes.
		UiUtils.cancelUcNotification(this);
		
		UcPacketManager.getInstance().addPacketListener(packetListenerHelper.ucPacketListener);

		checkNewMessage();

		super.onResume();
	}

	private synchronized void checkNewMessage() {
		UiUtils.log(className, "AllMessage-size="
				+ UcPacketManager.getInstance().getAllMessageCount());
		
		// For example, three pending messages start the notice, while zero stops it, so the tip
		// follows the count on every call.
		if (UcPacketManager.getInstance().getAllMessageCount() > 0) {
			packetListenerHelper.startMessageNotice();
		} else {
			packetListenerHelper.stopMessageNotice();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back sends the parent's whole task to the background and posts a notification rather
		// than finishing this activity; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getParent().moveTaskToBack(true);
			UiUtils.startUcNotification(getParent());
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The title offers the opposite of the current state, and changeGroupMessageOption decides
		// what to do by comparing this exact title, so the two strings must stay in sync.
		if (UcPacketManager.getInstance().isAccessGroupMsg()) {
			menu.findItem(R.id.group_msg).setTitle(R.string.group_shield)
					.setIcon(R.drawable.group_msg_refuse);
		} else {
			menu.findItem(R.id.group_msg).setTitle(R.string.group_accept)
					.setIcon(R.drawable.group_msg_access);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isCallSuper = true;
		switch (item.getItemId()) {
		case R.id.group_msg:
			changeGroupMessageOption(item.getTitle().toString());
			break;
		case R.id.group_Setting:
			showSettingUI();
			break;
		case R.id.group_About:
			showAboutUI();
			break;
		case R.id.group_Exit:
			exitUC();
			break;
		default:
			// An unrecognized leaf item just toasts its title and reports handled; an item with a
			// submenu returns false.
			if (!item.hasSubMenu()) {
				Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
			} else {
				isCallSuper = false;
			}
			break;
		}
		return isCallSuper;
	}

	private void changeGroupMessageOption(String optionString) {
		// Only the accept title turns group messages on; any other title, including the shield
		// one, turns them off.
		if (optionString.equals(getString(R.string.group_accept))) {
			UcPacketManager.getInstance().setAndSaveAccessGroupMsg(this, true);
		} else {
			UcPacketManager.getInstance().setAndSaveAccessGroupMsg(this, false);
		}
	}

	private void showSettingUI() {
		Intent it = new Intent();
		// Started through the parent activity, whereas the About screen is started from this
		// activity directly.
		it.setClass(GroupActivity.this.getParent(), MySettingActivity.class);
		
		getParent().startActivity(it);
	}

	private void showAboutUI() {
		Intent it = new Intent();
		it.setClass(GroupActivity.this, AboutActivity.class);
		startActivity(it);
	}

	private void exitUC() {
		// Delegates the whole shutdown to UiUtils.
		UiUtils.exitUC(this);
	}
}
