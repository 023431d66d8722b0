package cn.com.galvevio.uc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ext.group.MucManager;
import cn.com.galvevio.uc.ui.adapter.StatusListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class StatusDialogActivity extends UcListActivity {
	private TextView tv_Title;
	private Button bt_OK;
	private Button bt_Cancel;
	/**
	 * Both indexes follow the list order in setAdapter: 0 is online, 1 away, 2 busy and 3
	 * invisible.
	 */
	private int currentSelectedId = 0;// 当前在线状态
	/**
	 * This holds the row last tapped. It starts at the current status until the user taps a row.
	 */
	private int selcetedID=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		setAdapter();
		initListener();
		
		
		
	}

	private void initView() {
		setContentView(R.layout.custom_dialog_list);
		tv_Title=(TextView)findViewById(R.id.textView_CustomTitle);
		tv_Title.setText(R.string.my_status);		
		bt_OK = (Button) findViewById(R.id.bt_custom_dialog_ok);
		bt_Cancel = (Button) findViewById(R.id.bt_custom_dialog_cancel);
	}

	/**
	 * 设置状态列表
	 */
	private void setAdapter() {
		// The adapter receives the current index so it can check that row first.
		currentSelectedId = getCurrentSelcetedItem();
		selcetedID = currentSelectedId;
		List<Integer> list = new ArrayList<Integer>();
		list.add(R.string.status_online);
		list.add(R.string.status_away);
		list.add(R.string.status_busy);
		list.add(R.string.status_invilible);
		setListAdapter(new StatusListAdapter(this, list, currentSelectedId));
	}

	private void initListener() {
		// 列表点击事件
		AdapterView.OnItemClickListener clickListener=new AdapterView.OnItemClickListener() {	
			RadioButton rb = null;			
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The radio buttons are kept exclusive by hand across all four rows. The 4 must
				// match the list size.
				for (int i = 0; i < 4; i++) {
					rb = (RadioButton) getListView().getChildAt(i).findViewById(
							R.id.radioButton_status);
					if (i == position) {
						rb.setChecked(true);
					} else {
						rb.setChecked(false);
					}
				}
				selcetedID=position;
			}
		};		
		getListView().setOnItemClickListener(clickListener);
		
		
		//“确定”按钮事件
		View.OnClickListener bt_Ok_ClickListener=new View.OnClickListener() {			
			public void onClick(View v) {
				// The new presence is applied only on OK. Cancel leaves it unchanged.
				changeMyPresence(selcetedID);
				StatusDialogActivity.this.finish();
			}
		};	
		bt_OK.setOnClickListener(bt_Ok_ClickListener );
		
		//“取消”按钮事件
		View.OnClickListener bt_Cancel_ClickListener=new View.OnClickListener() {			
			public void onClick(View v) {
				StatusDialogActivity.this.finish();
			}
		};
		bt_Cancel.setOnClickListener(bt_Cancel_ClickListener);
		
	}

	
	//取得当前的状态
	private int getCurrentSelcetedItem() {
		Presence p = UcClient.getInstance().getMyPresence();
		int selectedID = 0;
		if (p != null) {
			Presence.Type type = p.getType();
			Presence.Mode mode = p.getMode();
			// A null presence, or any type or mode not matched below, maps to 0 (online).
			if (type.equals(Presence.Type.invisible)) {
				selectedID = 3;
			} else if (type.equals(Presence.Type.available)) {
				if (mode != null && !mode.equals(Presence.Mode.available)) {
					if (mode.equals(Presence.Mode.away)) {
						selectedID = 1;
					} else if (mode.equals(Presence.Mode.dnd)) {
						selectedID = 2;
					}
				}
			}
		}
		return selectedID;
	}
	
	/**
	 * 修改状态
	 * @param selectedID 要修改成的状态
	 */
	private void changeMyPresence(int selectedID) {
		// If the choice matches the current status, nothing is sent.
		if (selectedID != currentSelectedId) {
			switch (selectedID) {
			case 0:
				UcClient.getInstance().changeMyPresence(StatusDialogActivity.this,
						Presence.Type.available, Presence.Mode.available);
				// Every group presence is changed along with the personal one so that they match.
				MucManager.getInstance().changeAllPresence(this, Presence.Type.available, Presence.Mode.available);
				break;
			case 1:
				UcClient.getInstance().changeMyPresence(StatusDialogActivity.this,
						Presence.Type.available, Presence.Mode.away);
				MucManager.getInstance().changeAllPresence(this, Presence.Type.available, Presence.Mode.away);
				break;
			case 2:
				UcClient.getInstance().changeMyPresence(StatusDialogActivity.this,
						Presence.Type.available, Presence.Mode.dnd);
				MucManager.getInstance().changeAllPresence(this, Presence.Type.available, Presence.Mode.dnd);
				break;
			case 3:
				// Invisible is sent as a type, with the mode left as available.
				UcClient.getInstance().changeMyPresence(StatusDialogActivity.this,
						Presence.Type.invisible, Presence.Mode.available);
				MucManager.getInstance().changeAllPresence(this, Presence.Type.invisible, Presence.Mode.available);
				break;
			}
		}
	}
}
