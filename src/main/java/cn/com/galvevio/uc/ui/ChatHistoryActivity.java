/*
 * Shows the stored message history with one friend or one group, ten messages per page, and lets
 * the user page through it or delete all of it. onCreate reads the "isGroup", "uid" and optional
 * "nick" extras and loads every row of uid's message table into list. It then copies one page's
 * slice into list_Page, which the adapter displays. The paging buttons call setPageAdpater, which
 * keeps currentPage, the page label and the button states in step. Confirming the delete dialog
 * posts DataChanged to the handler, which deletes uid's messages, empties list and closes the
 * screen.
 */
package cn.com.galvevio.uc.ui;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.MessageInfo;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.db.DateInfo;
import cn.com.galvevio.uc.db.MsgItem;
import cn.com.galvevio.uc.db.MsgTablesDB;
import cn.com.galvevio.uc.db.UcDBManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ui.adapter.HistoryMsgAdapter;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryActivity extends UcListActivity {

	private boolean isGroup = false;
	private String uid = null;
	private String nick = null;

	private MsgTablesDB tm = null;
	private TextView tv_PageInfo = null;
	private Button bt_PageUp = null;
	private Button bt_NextPage = null;
	private ImageView iv_Clear = null;
	private Handler handler = null;
	private Dialog dialog_Delete = null;

	private HistoryMsgAdapter mAdapter = null;

	/**
	 * Every loaded message, in cursor order; it is filled once, in initData.
	 */
	private List<MsgItem> list = new ArrayList<MsgItem>();
	/**
	 * The current page's slice of list, which the adapter shows, so it is refilled in place rather
	 * than replaced.
	 */
	private List<MsgItem> list_Page = new ArrayList<MsgItem>();

	/**
	 * Total page count; it stays 1 for ten or fewer messages, because setPage computes it only for
	 * longer lists.
	 */
	private int pageNumber = 1;
	/**
	 * Messages per page; the single-page threshold of 10 in setPage uses the same number.
	 */
	private int pageRow = 10;
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		// initData must fill list before setPage slices it into pages.
		initData();
		setPage();
		initHandler();
		setListener();
	}

	private void initView() {
		setContentView(R.layout.uc_list);

		getListView().setBackgroundResource(R.drawable.white);

		LinearLayout ll_Customer = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		ll_Customer.addView(LayoutInflater.from(this).inflate(R.layout.title_without_icon, null));
		TextView tv = (TextView) findViewById(R.id.textView_Title);
		tv.setText(R.string.chat_history);

		LinearLayout ll_Bottom = (LinearLayout) findViewById(R.id.LinearLayout_UcList_Bottom);
		ll_Bottom.setVisibility(View.VISIBLE);
		ll_Bottom.addView(LayoutInflater.from(this).inflate(R.layout.bottom_history, null), ll_Bottom.getLayoutParams());

		tv_PageInfo = (TextView) findViewById(R.id.textView_history_PageInfo);
		bt_PageUp = (Button) findViewById(R.id.Button_history_PageUp);
		bt_NextPage = (Button) findViewById(R.id.Button_history_NextPage);
		iv_Clear = (ImageView) findViewById(R.id.imageView_History_Clear);
	}

	private void initData() {
		isGroup = getIntent().getBooleanExtra("isGroup", false);
		uid = getIntent().getStringExtra("uid");
		if (!isGroup) {
			nick = getIntent().getStringExtra("nick");
		}

		// Opens the table for uid and reads all rows; the cursor and the table are both closed
		// once the items are built.
		tm = new MsgTablesDB(this).open(uid);
		Cursor c = tm.selectAll();

		if (isGroup) {
			initGroupChatListFromDB(c);
		} else {
			initFriendChatListFromDB(c);
		}

		c.close();
		tm.close();
	}

	/**
	 * Builds one item per row. The nickname is the friend's nick when send_id equals uid, and the
	 * "me" string otherwise. Rows sent by the local user take their picture info from the body
	 * through UcUtils and get direction 1; other rows keep the raw body and take their picture
	 * info from the ext column.
	 */
	private void initFriendChatListFromDB(Cursor c) {
		if (c.moveToFirst()) {
			do {
				String nickName = this.nick;
				String sendid = c.getString(c.getColumnIndex("send_id"));
				String body = c.getString(c.getColumnIndex("body"));
				String ext = c.getString(c.getColumnIndex("ext"));
				String stamp = c.getString(c.getColumnIndex("stamp"));

				DateInfo di = new DateInfo(stamp);

				if (!sendid.equals(uid)) {
					nickName = getString(R.string.nick_me);
				}

				MsgItem mItem = null;
				if (sendid.equals(UcClient.getInstance().getLocalUcID())) {
					mItem = new MsgItem(uid, uid, nickName, UcUtils.getInput(body), di.getDay(), di.getTime(), stamp, UcUtils.getPicInfos(body));
					// 1 marks a message sent by the local user
					mItem.setdirection(1);
				} else {
					mItem = new MsgItem(uid, uid, nickName, body, di.getDay(), di.getTime(), stamp, MessageInfo.getPicInfos(ext));
				}

				list.add(mItem);
			} while (c.moveToNext());
		}
	}

	/**
	 * Group version of the same loop: child_id is the sender within group uid. The local user is
	 * named "me"; every other sender is named through UcGroup's lookup for that group.
	 */
	private void initGroupChatListFromDB(Cursor c) {
		if (c.moveToFirst()) {
			do {
				String nick = this.nick;
				String childId = c.getString(c.getColumnIndex("child_id"));
				String body = c.getString(c.getColumnIndex("body"));
				String ext = c.getString(c.getColumnIndex("ext"));
				String stamp = c.getString(c.getColumnIndex("stamp"));

				DateInfo di = new DateInfo(stamp);

				if (childId.equals(UcClient.getInstance().getLocalUcID())) {
					nick = getString(R.string.nick_me);
				} else {
					nick = UcGroup.getInstance().getNickNameOfGroupUser(uid, childId);
				}

				MsgItem mItem = null;
				if (childId.equals(UcClient.getInstance().getLocalUcID())) {
					mItem = new MsgItem(uid, childId, nick, UcUtils.getInput(body), di.getDay(), di.getTime(), stamp, UcUtils.getPicInfos(body));
					// 1 marks a message sent by the local user
					mItem.setdirection(1);
				} else {
					mItem = new MsgItem(uid, childId, nick, body, di.getDay(), di.getTime(), stamp, MessageInfo.getPicInfos(ext));
				}

				list.add(mItem);
			} while (c.moveToNext());
		}
	}

	private void initHandler() {
		handler = new Handler() {
			int what = -1;

			public void handleMessage(Message msg) {
				what = msg.what;

				// DataChanged is the only message acted on: it deletes the stored history, clears
				// the in-memory list and closes the screen.
				if (what == UiUtils.DataChanged) {
					UcDBManager.getInstance().deleteMessage(ChatHistoryActivity.this, uid);
					list.clear();
					finish();
				}
			}
		};
	}

	/**
	 * The first call creates the adapter over list_Page; later calls only notify it, since it
	 * still holds the same list object. Both paths scroll to the page's last item.
	 */
	private void setAdapter() {
		if (mAdapter == null) {
			mAdapter = new HistoryMsgAdapter(this, list_Page);
			setListAdapter(mAdapter);
			getListView().setSelection(list_Page.size() - 1);
		} else {
			mAdapter.notifyDataSetChanged();
			getListView().setSelection(list_Page.size() - 1);
		}
	}

	/**
	 * Sets the paging buttons for page p. When p is 1, NextPage is enabled, which fits only when
	 * there is more than one page. A p that matches no branch leaves the buttons as they are.
	 */
	private void changeButtonStatus(int p) {
		if (p == 1) {
			bt_PageUp.setEnabled(false);
			bt_NextPage.setEnabled(true);
		} else if (p < pageNumber) {
			bt_PageUp.setEnabled(true);
			bt_NextPage.setEnabled(true);
		} else if (p == pageNumber) {
			bt_PageUp.setEnabled(true);
			bt_NextPage.setEnabled(false);
		}
	}

	/**
	 * Ignores any p outside 1..pageNumber, which makes the end-of-range buttons do nothing. A full
	 * page takes indices (p-1)*10 up to p*10; the last page runs to list.size(). For example, with
	 * 23 messages and p = 3, pageNumber is 3 and the page holds items 20 to 22.
	 */
	private void setPageAdpater(int p) {
		boolean isOutOfRange = false;

		isOutOfRange = isOutOfRange | (p < 1);
		isOutOfRange = isOutOfRange | (p > pageNumber);

		if (!isOutOfRange) {
			list_Page.clear();

			if (p > 0 && p < pageNumber) {
				list_Page.addAll(list.subList((p - 1) * pageRow, pageRow * p));
			} else if (p == pageNumber) {
				list_Page.addAll(list.subList((p - 1) * pageRow, list.size()));
			}

			currentPage = p;
			tv_PageInfo.setText(currentPage + "/" + pageNumber);

			setAdapter();
			changeButtonStatus(p);
		}
	}

	private void setPage() {
		// With no messages, one empty "1/1" page is shown and both paging buttons and the clear
		// icon are disabled.
		if (list.size() == 0) {
			list_Page.clear();
			setAdapter();
			tv_PageInfo.setText("1/1");
			bt_PageUp.setEnabled(false);
			bt_NextPage.setEnabled(false);
			iv_Clear.setEnabled(false);
		} else if (list.size() <= 10) {
			list_Page.clear();
			list_Page.addAll(list);
			setAdapter();
			tv_PageInfo.setText("1/1");
			bt_PageUp.setEnabled(false);
			bt_NextPage.setEnabled(false);
		} else {
			// Ceiling division: 25 messages give n = 2 and m = 5, so pageNumber is 3; 30 give n =
			// 3 and m = 0, so pageNumber is also 3.
			int n = list.size() / pageRow;
			int m = list.size() % pageRow;

			if (m == 0) {
				pageNumber = n;
			} else {
				pageNumber = n + 1;
			}

			// Longer histories open on their last page.
			setPageAdpater(pageNumber);
		}
	}

	private void setListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			int id = -1;

			@Override
			public void onClick(View v) {
				id = v.getId();
				if (id == R.id.Button_history_PageUp) {
					setPageAdpater(currentPage - 1);
				} else if (id == R.id.Button_history_NextPage) {
					setPageAdpater(currentPage + 1);
				} else if (id == R.id.imageView_History_Clear) {
					showDeleteDialog();
				}
			}
		};

		bt_PageUp.setOnClickListener(listener);
		bt_NextPage.setOnClickListener(listener);
		iv_Clear.setOnClickListener(listener);
	}

	private void showDeleteDialog() {
		// The dialog is built once and reused; later calls only show it, and only while there is
		// history to delete.
		if (dialog_Delete == null) {
			dialog_Delete = new Dialog(this, R.style.Theme_CustomDialog);
			dialog_Delete.setContentView(R.layout.custom_dialog_text);
			dialog_Delete.setCancelable(true);

			TextView tv_Title = (TextView) dialog_Delete.findViewById(R.id.textView_TextCustomDialogTitle);
			TextView tv_Message = (TextView) dialog_Delete.findViewById(R.id.textView_TextCustomDialogMessage);
			Button bt_Ok = (Button) dialog_Delete.findViewById(R.id.bt_ok_TextCustomDialog);
			Button bt_Cancel = (Button) dialog_Delete.findViewById(R.id.bt_cancel_TextCustomDialog);

			tv_Title.setText(R.string.history_delete_msg);
			if (isGroup) {
				tv_Message.setText(R.string.history_delete_group_msg);
			} else {
				tv_Message.setText(R.string.history_delete_friend_msg);
			}

			View.OnClickListener okListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_Delete.dismiss();

					// Posting DataChanged hands the deletion to the handler, which runs it on the
					// main thread after this click returns.
					Message msg = handler.obtainMessage(UiUtils.DataChanged);
					handler.sendMessage(msg);
				}
			};

			bt_Ok.setOnClickListener(okListener);
			bt_Cancel.setOnClickListener(UiUtils.getCancelListener(dialog_Delete));
		}

		if (dialog_Delete != null && list.size() > 0) {
			dialog_Delete.show();
		}
	}
}
