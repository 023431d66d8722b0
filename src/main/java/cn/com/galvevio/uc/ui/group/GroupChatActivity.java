/*
 * Shows one group chat. On creation it reads the group's id and display data from the launching
 * Intent, loads up to 20 stored messages into `list`, and records the group in the recent list. A
 * packet listener is registered in onResume and removed in onPause. Each message from this group
 * becomes a MsgItem appended to `list`, and the view is refreshed by posting Flush_MessageView to
 * handler_UpdateMessage. Sending saves the raw text locally, keeps it in orgInput, and hands a
 * converted copy to MucManager. Finished picture downloads post Flush_Picture to redraw the rows.
 */
package cn.com.galvevio.uc.ui.group;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcPacketListener;
import cn.com.galvevio.uc.UcPictureListener;
import cn.com.galvevio.uc.client.ChatFaceList;
import cn.com.galvevio.uc.client.LocalFaceInfo;
import cn.com.galvevio.uc.client.MessageInfo;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.client.UcPacketManager;
import cn.com.galvevio.uc.client.UcPictureManager;
import cn.com.galvevio.uc.db.DateInfo;
import cn.com.galvevio.uc.db.MsgItem;
import cn.com.galvevio.uc.db.MsgTablesDB;
import cn.com.galvevio.uc.db.UcDBManager;
import cn.com.galvevio.uc.ext.SensitiveWords;
import cn.com.galvevio.uc.ext.group.MucManager;
import cn.com.galvevio.uc.ext.group.UcGroup;
import cn.com.galvevio.uc.ui.AboutActivity;
import cn.com.galvevio.uc.ui.ChatHistoryActivity;
import cn.com.galvevio.uc.ui.UcListActivity;
import cn.com.galvevio.uc.ui.adapter.ExpressionAdapter;
import cn.com.galvevio.uc.ui.adapter.FriendMsgListAdapter;
import cn.com.galvevio.uc.ui.friend.FriendChatActivity;
import cn.com.galvevio.uc.ui.recent.RecentMsgDB;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class GroupChatActivity extends UcListActivity
{
	/**
	 * groupid comes from the Intent. user is the group's bare JID derived from groupid; it keys
	 * the pending-message queue, the recent list and the sender-prefix filter in
	 * processMessageInfo.
	 */
	private String groupid, user, nick, avater, groupname, notice;
	private ImageView iv_Avater, iv_MenuPrompt, iv_Back, iv_Chat_Records,
			iv_Expression;
	private TextView tv_GroupName, tv_Notice;
	private EditText et_Input;
	private Button bt_Send;

	private Handler handler_UpdateMessage = null;
	/**
	 * The last text handed to sendGroupMessage, including its trailing space. addMsgItem rebuilds
	 * picture info for the local user's own messages from this value, not from the received body.
	 */
	private String orgInput;

	private UcPacketListener messageListener;
	private UcPictureListener ucPictureListener;

	private MsgTablesDB tm = null;

	private List<LocalFaceInfo> gxList = null;
	private ExpressionAdapter exAdapter = null;

	private GridView gGridView;

	/**
	 * Scratch copy of the messages UcPacketManager holds for this group, refilled on each
	 * onResume.
	 */
	private List<MessageInfo> list_Temp = new ArrayList<MessageInfo>();
	/**
	 * Backing list of the adapter, in display order. Item-click positions index straight into it,
	 * so it must stay in step with the rows.
	 */
	private List<MsgItem> list = new ArrayList<MsgItem>();
	private FriendMsgListAdapter mListAdapter = null;

	/**
	 * Order matters: initView must run before initGroupInfo writes to the views, and initHandler
	 * must run before initGroupInfo, because loading history ends by posting to the handler.
	 * listenerMessage only builds the listeners; onResume registers them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UcPictureManager.getInstance();
		initView();
		initHandler();
		list.clear();
		initGroupInfo();
		initListener();
		listenerMessage();
	}

	/**
	 * Posts the refresh instead of touching the adapter directly. The handler was created on the
	 * UI thread, so the update runs there whichever thread calls this.
	 */
	private void setMsgListAdapter()
	{
		Message msg = this.handler_UpdateMessage
				.obtainMessage(UiUtils.Flush_MessageView);
		handler_UpdateMessage.sendMessage(msg);
	}

	private void initView()
	{
		setContentView(R.layout.chat);
		this.iv_Avater = (ImageView) findViewById(R.id.imageView_Avater_Chat);
		this.tv_GroupName = (TextView) findViewById(R.id.textView_Nick_Chat);
		this.tv_Notice = (TextView) findViewById(R.id.textView_Mood_Chat);
		this.et_Input = (EditText) findViewById(R.id.editText_Input);
		this.bt_Send = (Button) findViewById(R.id.button_Send);
		this.iv_MenuPrompt = (ImageView) findViewById(R.id.imageView_ChatMenu);
		this.iv_Back = (ImageView) findViewById(R.id.imageView_ChatBack);
		this.iv_Chat_Records = (ImageView) findViewById(R.id.imageView_ChatRecords);
		this.iv_Expression = (ImageView) findViewById(R.id.imageView_Expression);

		this.gGridView = (GridView) findViewById(R.id.GridView_Chat_Expression);

	}

	private void initGroupInfo()
	{
		Intent it = getIntent();
		this.groupid = it.getStringExtra("groupid");
		this.user = UcUtils.getGroupBareJidByUCID(this.groupid);
		this.avater = it.getStringExtra("avater");
		this.groupname = it.getStringExtra("groupname");
		this.notice = it.getStringExtra("notice");

		this.tv_GroupName.setText(this.groupname);
		this.tv_Notice.setText(this.notice);

		UcAvaterManager.getInstance().setGroupAvater(this, this.user,
				this.avater, this.iv_Avater, false);

		UcPictureManager.getInstance();// 初始化图片下载

		// Opens the table for this group. selectAll("20") caps the history at 20 rows. The cursor
		// and database are closed right after, since the MsgItems hold their own strings.
		tm = new MsgTablesDB(getApplicationContext()).open(groupid);
		Cursor cursor = tm.selectAll("20");// 从数据库读出前20条信息
		initGroupChatListFromDB(cursor);// 初始化

		cursor.close();// 关闭cursor
		tm.close();

		// Marks the group as a recent contact both in memory and in RecentMsgDB, stamped with the
		// current time in milliseconds.
		UcPacketManager.getInstance().addBareJidToRecentList(this.user);

		RecentMsgDB recentDB = new RecentMsgDB(getApplicationContext());
		recentDB.openWritableDB().insert(
				this.user,
				String.valueOf(Calendar.getInstance()
						.getTimeInMillis()));
		recentDB.close();

	}

	/**
	 * Walks the cursor from its last row back to its first, so rows are appended in reverse cursor
	 * order, and the handler later scrolls to the final entry. Own rows store the raw input, so
	 * the body goes through UcUtils.getInput and pictures are parsed from the body. Other members'
	 * rows keep the body and take pictures from ext, plus an avatar URL.
	 */
	private void initGroupChatListFromDB(Cursor cursor)
	{
		MsgItem mItem = null;
		DateInfo di;
		String childId, body, stamp;
		String ext, nickName;
		String avater;//群成员头像
		if (cursor.moveToLast())
		{
			do
			{
				nickName = this.nick;
				childId = cursor.getString(cursor.getColumnIndex("child_id"));
				body = cursor.getString(cursor.getColumnIndex("body"));
				ext = cursor.getString(cursor.getColumnIndex("ext"));
				stamp = cursor.getString(cursor.getColumnIndex("stamp"));

				di = new DateInfo(stamp);
				if (childId.equals(UcClient.getInstance().getLocalUcID()))
				{
					nickName = getString(R.string.nick_me);
				} else
				{
					nickName = UcGroup.getInstance().getNickNameOfGroupUser(
							groupid, childId);
				}
				if (childId.equals(UcClient.getInstance().getLocalUcID()))
				{
					mItem = new MsgItem(groupid, childId, nickName,
							UcUtils.getInput(body), di.getDay(), di.getTime(),
							stamp, UcUtils.getPicInfos(body));
					mItem.setdirection(MsgItem.DIRECTION_TO);
				} else
				{
					mItem = new MsgItem(groupid, childId, nickName, body,
							di.getDay(), di.getTime(), stamp,
							MessageInfo.getPicInfos(ext));
					mItem.setdirection(MsgItem.DIRECTION_FROM);
					avater = UcGroup.getInstance().getGroupUserAvatarUrl(groupid, childId);
					mItem.setAvater(avater);
				}
				this.list.add(mItem);
			} while (cursor.moveToPrevious());
		}
		
		// Runs even with zero rows. The handler ignores an empty list, so the adapter is not
		// created until the first message arrives.
		setMsgListAdapter();
	}

	private void initListener()
	{
		getListView().setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent me)
			{
				// 按下聊天记录时自动隐藏
				UiUtils.hideInputMethod(getApplication(), v);
				// Forwards the touch to the view's own handling after hiding the keyboard, so
				// scrolling still works.
				return v.onTouchEvent(me);
			}
		});
		
		getListView().setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long arg3)
			{
				// The sender's UC id is turned into a friend JID. A roster entry opens the normal
				// friend chat with its profile; otherwise a stranger chat opens with just the JID.
				if (postion > -1)
				{
					MsgItem msgItem = list.get(postion);
					String friend_id = UcUtils.getFriendBareJidByUCID(msgItem
							.getChildId());
					RosterEntry entry = UcClient.getInstance()
							.getRosterEntryByUser(friend_id);
					if (entry != null)
					{
						openFriendChatUI(GroupChatActivity.this, entry);
					} else
					{
						// 打开陌生人聊天窗口
						openStrangerChatUI(GroupChatActivity.this, friend_id);
					}
				}
			}
		});

		OnClickListener listener_Send = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String input = et_Input.getText().toString();
				// Only the exact empty string is rejected; whitespace-only input goes on to the
				// sensitive-word check.
				if (input.equals(""))
				{
					UiUtils.ucToast(getApplicationContext(),
							R.string.info_EmptyMessage);
				} else
				{
					// A space is appended after the check, so only the send sees it.
					boolean canSend = SensitiveWords.canSend(input, true);
					if (canSend)
					{
						sendGroupMessage(input + " ");
						UiUtils.hideInputMethod(getApplication(), v);
					} else
					{
						UiUtils.ucToast(getApplicationContext(),
								R.string.sensitive_word_prompt);
					}
				}
			}
		};
		this.bt_Send.setOnClickListener(listener_Send);

		OnClickListener menuListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// One listener serves five views and dispatches on the clicked view's id. Unknown
				// ids do nothing.
				switch (v.getId())
				{
					case R.id.imageView_ChatMenu:
					{
						openOptionsMenu();
						break;
					}
					case R.id.imageView_ChatBack:
					{
						finish();
						break;
					}
					case R.id.imageView_ChatRecords:
					{
						showChatRecordsUI();
						break;
					}
					case R.id.imageView_Expression:
					{
						clickExpressionIcon();
						break;
					}
					case R.id.editText_Input:
					{
						clickContentEditText();
						break;
					}
					default:
					{
						break;
					}
				}
			}
		};
		this.iv_MenuPrompt.setOnClickListener(menuListener);
		this.iv_Back.setOnClickListener(menuListener);
		this.iv_Chat_Records.setOnClickListener(menuListener);
		this.iv_Expression.setOnClickListener(menuListener);
		this.et_Input.setOnClickListener(menuListener);
	}

	private void initHandler()
	{
		this.handler_UpdateMessage = new Handler()
		{
			@Override
			public void handleMessage(Message msg_Temp)
			{
				// Flush_MessageView creates the adapter once, on the first non-empty list, and
				// later only notifies it. Either way it then selects the last row to show the
				// newest message.
				if (msg_Temp.what == UiUtils.Flush_MessageView)
				{
					if (list != null && list.size() > 0)
					{
						if (mListAdapter == null)
						{
							mListAdapter = new FriendMsgListAdapter(
									GroupChatActivity.this, list, user);
							setListAdapter(mListAdapter);
						} else
						{
							mListAdapter.notifyDataSetChanged();
						}
						getListView().setSelection(list.size() - 1);
					}
				} else if (msg_Temp.what == UiUtils.Flush_Picture)
				{
					getListView().invalidateViews();
				}
			}
		};
	}

	/**
	 * Runs in onResume before the packet listener is added. It copies whatever UcPacketManager
	 * holds for this group into list_Temp and then removes it from the manager.
	 */
	private void initMsgList()
	{
		if (UcPacketManager.getInstance().getGroupMessageList(this.user) != null)
		{
			this.list_Temp.clear();
			this.list_Temp.addAll(UcPacketManager.getInstance()
					.getGroupMessageList(this.user));
			if (this.list_Temp.size() > 0)
			{
				for (MessageInfo mi : this.list_Temp)
				{
				}
			}
			UcPacketManager.getInstance().removeGroupMessage(user);
		}
	}

	/**
	 * Decides ownership by turning the message's full "from" into a UC id and comparing it with
	 * the local id. Own messages get DIRECTION_TO, a converted body and pictures from orgInput.
	 * Others get DIRECTION_FROM, the raw body, mi.picInfos and the member's avatar URL. The view
	 * is not refreshed here; updateMsgList does that.
	 */
	private void addMsgItem(MessageInfo mi)
	{
		boolean isFromMe = UcGroup
				.getInstance()
				.getUserUcIdFromFullId(mi.message.getFrom())
				.equals(UcClient.getInstance().getLocalUcID());
		String nick;
		MsgItem mItem = null;

		if (isFromMe)
		{
			nick = getString(R.string.nick_me);
		} else
		{
			nick = UcGroup.getInstance().getUserNickNameFromFullId(
					mi.message.getFrom());
		}

		int direction = MsgItem.DIRECTION_FROM;
		if (isFromMe)
		{
			mItem = new MsgItem(groupid, UcGroup.getInstance().getUserUcIdFromFullId(mi.message.getFrom()), nick,
					UcUtils.getInput(mi.message.getBody()), mi.dateInfo.getDay(),
					mi.dateInfo.getTime(), mi.dateInfo.getStamp(),
					UcUtils.getPicInfos(this.orgInput));
			
			direction = MsgItem.DIRECTION_TO;
		} else
		{

			mItem = new MsgItem(groupid, UcGroup.getInstance().getUserUcIdFromFullId(mi.message.getFrom()), nick,
					mi.message.getBody(), mi.dateInfo.getDay(),
					mi.dateInfo.getTime(), mi.dateInfo.getStamp(),
					mi.picInfos);
		}
		mItem.setdirection(direction);
		//设置头像
		if(!isFromMe)
		{
			String avater = UcGroup.getInstance().getGroupUserAvatarUrl(
					groupid, UcGroup.getInstance().getUserUcIdFromFullId(
							mi.message.getFrom()));
			mItem.setAvater(avater);
		}
		
		this.list.add(mItem);
	}

	private void updateMsgList(MessageInfo mi)
	{
		addMsgItem(mi);
		setMsgListAdapter();
	}

	/**
	 * Builds the listeners only; onResume and onPause add and remove them. While paused this
	 * activity receives nothing, and the next resume reads what UcPacketManager holds for the
	 * group.
	 */
	private void listenerMessage()
	{
		this.messageListener = new UcPacketListener()
		{
			@Override
			public void recentListChanged(String user)
			{
			}

			@Override
			public void processPresence(Presence presence)
			{
			}

			@Override
			public void processMessageInfo(MessageInfo mi)
			{
				UiUtils.log(GroupChatActivity.class.getSimpleName(), "from="
						+ mi.message.getFrom() + " body="
						+ mi.message.getBody());
				// A prefix match on the group bare JID accepts any full JID of this group,
				// whatever the member resource. Messages without a body are skipped.
				if (mi.message.getFrom().startsWith(user))
				{
					if (mi.message.getBody() != null)
					{
						updateMsgList(mi);
						UcPacketManager.getInstance().clearGroupMessage(user);
					}
				}

			}

			@Override
			public void messageCountChanged(int count)
			{
			}

			@Override
			public void processMessage(org.jivesoftware.smack.packet.Message message)
			{

			}
		};

		this.ucPictureListener = new UcPictureListener()
		{
			// Reused holder; each download obtains a fresh Message from the handler.
			Message msg = null;

			@Override
			public void downLoadOver(String url)
			{
				msg = GroupChatActivity.this.handler_UpdateMessage
						.obtainMessage(UiUtils.Flush_Picture);
				GroupChatActivity.this.handler_UpdateMessage.sendMessage(msg);
			}
		};
	}

	/**
	 * Saves the raw body to the local store with the local id as sender and null ext, so
	 * initGroupChatListFromDB converts it with UcUtils.getInput on reading. orgInput is set before
	 * sending, so a reply that arrives during the send already sees it.
	 */
	private void sendGroupMessage(String body)
	{
		DateInfo date = new DateInfo();
		UcDBManager.getInstance().insertMessage(this, groupid, groupid, UcClient.getInstance().getLocalUcID(),
				body, null, date.getStamp());
		this.orgInput = body;
		MucManager.getInstance().sendMessage(this, groupid, UcUtils.getInput(body));

		et_Input.setText("");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.group_chat_menu, menu);
		return true;
	}

	/**
	 * Returns true for every item, including ids not handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case R.id.group_chat_management:
			{
				showGroupManagementUI();
				break;
			}
			case R.id.group_chat_About:
			{
				showAboutUI();
				break;
			}
		}
		return true;
	}

	/**
	 * Passes the group bare JID under the key "user".
	 */
	private void showGroupManagementUI()
	{
		Intent it = new Intent();
		it.setClass(this, GroupManagementActivity.class);
		it.putExtra("user", this.user);
		this.startActivity(it);
	}

	private void showAboutUI()
	{
		Intent it = new Intent();
		it.setClass(this, AboutActivity.class);
		this.startActivity(it);
	}

	/**
	 * Chat history is keyed by the group id, not the JID, with isGroup set.
	 */
	private void showChatRecordsUI()
	{
		Intent it = new Intent();
		it.setClass(this,cn.com.galvevio.uc.ui.ChatHistoryActivity.class);
		it.putExtra("isGroup", true);
		it.putExtra("uid", this.groupid);
		this.startActivity(it);
	}
	
	public void openFriendChatUI(Context context, RosterEntry entry)
	{
		Intent intent = new Intent();
		intent.setClass(context, FriendChatActivity.class);
		intent.putExtra("user", entry.getUser());
		intent.putExtra("avater", entry.getAvatar());
		intent.putExtra("nick", entry.getNick());
		intent.putExtra("mood", entry.getMood());
		context.startActivity(intent);
	}

	/**
	 * No avatar extra is sent; the nick is the UC id taken from the JID and the mood is empty.
	 */
	protected void openStrangerChatUI(Context context, String user)
	{
		Intent intent = new Intent();
		intent.setClass(context, FriendChatActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("nick", UcUtils.getUcID(user));
		intent.putExtra("mood", "");
		context.startActivity(intent);
	}

	/**
	 * getSelectionStart gives -1 when the field has no cursor, so text is then appended at the end
	 * instead of inserted.
	 */
	private void insertText(String text)
	{
		int start = et_Input.getSelectionStart();
		Editable edit = et_Input.getEditableText();// 获取EditText的文字
		if (start >= 0 && start <= edit.length())
		{
			edit.insert(start, text);
		} else
		{
			edit.append(text);
		}
	}

	/**
	 * Positions beyond the loaded face list, or a list not loaded yet, are ignored.
	 */
	private void clickExpressionItem(int p)
	{
		if (gxList == null || gxList.size() <= p)
			return;
		insertText(gxList.get(p).getValue());
	}

	/**
	 * The face list is loaded on the first call, even a call that hides the grid. Every call
	 * installs a new click listener and a new adapter.
	 */
	private void showExpressionView(int visible)
	{
		gGridView.setVisibility(visible);

		if (exAdapter == null && gxList == null)
		{
			gxList = new ChatFaceList().getList();
		}

		gGridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int p,
					long arg3)
			{
				clickExpressionItem(p);
			}
		});

		exAdapter = new ExpressionAdapter(this, gxList);

		gGridView.setAdapter(exAdapter);
	}

	/**
	 * The keyboard is hidden before the grid is shown, so both do not take screen space at once;
	 * tapping the input field hides the grid again.
	 */
	private void clickExpressionIcon()
	{
		UiUtils.hideInputMethod(this, et_Input);// 隐藏输入法
		showExpressionView(View.VISIBLE);// 显示表情
	}

	private void clickContentEditText()
	{
		showExpressionView(View.GONE);// 隐藏表情窗口
	}

	/**
	 * Mirrors onResume, so the listeners are registered only while the activity is in front.
	 */
	@Override
	protected void onPause()
	{
		UcPacketManager.getInstance().removePacketListener(this.messageListener);
		UcPictureManager.getInstance().removePictureListener(
				this.ucPictureListener);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		initMsgList();
		UcPacketManager.getInstance().addPacketListener(this.messageListener);
		UcPictureManager.getInstance().addPictureListener(
				this.ucPictureListener);
		super.onResume();
	}
	
}
