/*
 * Runs a one-to-one chat screen for the contact whose address arrives in the "user" intent extra.
 * onCreate reads that contact's stored messages from the local message table into the shared field
 * list, and list backs the adapter. Every append to list, whether from history, an incoming
 * message or a sent one, is followed by a Flush_MessageView message to handler_FlushView, which
 * builds the adapter once and afterwards only notifies it and scrolls. The roster, packet and
 * picture listeners are built in onCreate, registered with the client singletons in onResume and
 * removed in finish and onDestroy. Sending stores the text in the database, appends it to list and
 * then passes it to the client's chat call.
 */
package cn.com.galvevio.uc.ui.friend;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcPacketListener;
import cn.com.galvevio.uc.UcPictureListener;
import cn.com.galvevio.uc.client.AvaterInfo;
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
import cn.com.galvevio.uc.ui.AboutActivity;
import cn.com.galvevio.uc.ui.ChatHistoryActivity;
import cn.com.galvevio.uc.ui.UcListActivity;
import cn.com.galvevio.uc.ui.adapter.ExpressionAdapter;
import cn.com.galvevio.uc.ui.adapter.FriendMsgListAdapter;
import cn.com.galvevio.uc.ui.recent.RecentMsgDB;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class FriendChatActivity extends UcListActivity {
	
	private String className = null;
	/**
	 * Holds a start and end index; it stores the two ints given to its constructor and has no
	 * other behaviour.
	 */
	class ReplacePoint
	{
		int startIndex;
		int endIndex;
		
		public ReplacePoint(int nStart,int nEnd)
		{
			this.startIndex = nStart;
			this.endIndex = nEnd;
		}
	}

	private ImageView iv_Avater = null;
	private ImageView iv_Status = null;
	private TextView tv_Nick = null;
	private TextView tv_Mood = null;
	private EditText et_Input = null;
	private Button bt_Send = null;
	private ImageView iv_MenuPrompt = null;
	private ImageView iv_Back = null;
	private ImageView iv_Chat_Records = null;
	private ImageView iv_Expression = null;

	private GridView fGridView = null;

    private String user = null;
	private String uid = null;
	private String avater = null;
	private String nick = null;
	private String mood = null;

	/**
	 * Created by initHandler with the no-argument Handler constructor during onCreate, so
	 * handleMessage runs on the UI thread; roster and picture callbacks reach the views only
	 * through it.
	 */
	private Handler handler_FlushView = null;
	private MsgTablesDB tm = null;
    /**
     * Rows are appended in display order and the same instance is handed to FriendMsgListAdapter,
     * so appending here and posting Flush_MessageView is how the screen changes.
     */
    private List<MsgItem> list = new ArrayList<MsgItem>();
    private FriendMsgListAdapter mListAdapter = null;
	
	private List<LocalFaceInfo> exList = null;
	private ExpressionAdapter exAdapter = null;
    private AvaterInfo avaterInfo = null;
	/**
	 * Kept so that updateAvater can tell whether a download is still running before it starts
	 * another.
	 */
	private GetFriendAvaterSyncTask getAvaterSyncTask = null;

	private RosterListener rosterListener = null;
	private UcPacketListener ucPacketListener = null;
	private UcPictureListener ucPictureListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// initView must run first because initFriendInfo writes to tv_Mood, and initHandler must
		// precede initFriendInfo because loading history posts to handler_FlushView.
		initView();
		initHandler();
		list.clear();
		initFriendInfo();
		// The listeners are only built here; onResume, which runs after onCreate, registers them.
		initListener();
		initMsgList();
	}
	
	/**
	 * Posts a message instead of touching the adapter, so the refresh runs on the UI thread after
	 * the caller's append has finished.
	 */
	private void setMsgListAdapter() {
		Message msg = handler_FlushView.obtainMessage(UiUtils.Flush_MessageView);
		handler_FlushView.sendMessage(msg);
	}

	private void initView() {
		className = getClass().getSimpleName();
		setContentView(R.layout.chat);
		
		iv_Avater = (ImageView) findViewById(R.id.imageView_Avater_Chat);
		iv_Status = (ImageView) findViewById(R.id.imageView_Chat_Status);
		tv_Nick = (TextView) findViewById(R.id.textView_Nick_Chat);
	    tv_Mood = (TextView) findViewById(R.id.textView_Mood_Chat);
	    et_Input = (EditText) findViewById(R.id.editText_Input);
	    bt_Send = (Button) findViewById(R.id.button_Send);
		iv_MenuPrompt = (ImageView) findViewById(R.id.imageView_ChatMenu);
		iv_Back = (ImageView) findViewById(R.id.imageView_ChatBack);
		iv_Chat_Records = (ImageView) findViewById(R.id.imageView_ChatRecords);
		iv_Expression=(ImageView)findViewById(R.id.imageView_Expression);

		fGridView = (GridView) findViewById(R.id.GridView_Chat_Expression);
	}

	private void initFriendInfo() {
		user = getIntent().getStringExtra("user");
		uid = UcUtils.getUcID(user);
		avater = getIntent().getStringExtra("avater");
		nick = getIntent().getStringExtra("nick");
		mood = getIntent().getStringExtra("mood");
		tv_Mood.setText(mood);

		UcPictureManager.getInstance();

		// The message table is opened per contact id, and both the cursor and the table are closed
		// as soon as history has been copied into list.
		tm = new MsgTablesDB(getApplicationContext()).open(uid);
		Cursor cursor = tm.selectAll("20");
		initFriendChatListFromDB(cursor);
		cursor.close();
		tm.close();

		// This replaces the nick taken from the intent, but history rows were already built above
		// with the intent value, so only later incoming rows and the title use the roster name.
		setFriendNick();
		setAvater();
		updateAvater();

		//将此朋友加入到最近联系人列表里
		UcPacketManager.getInstance().addBareJidToRecentList(user);
		RecentMsgDB recentDB = new RecentMsgDB(getApplicationContext());
		// Records the contact with the current time in milliseconds, stored as a decimal string.
		recentDB.openWritableDB().insert(user,Calendar.getInstance().getTimeInMillis()+"");
		recentDB.close();
	}

	/**
	 * Walks the cursor from its last row back to its first, so rows are appended in the reverse of
	 * the cursor's order. An empty cursor adds nothing, and the posted refresh then returns early
	 * in the handler.
	 */
	private void initFriendChatListFromDB(Cursor cursor) {
		if (cursor.moveToLast()) {
			do {
				String nickName = nick;
				String sendid = cursor.getString(cursor
						.getColumnIndex("send_id"));
				String body = cursor.getString(cursor
						.getColumnIndex("body"));
				String ext = cursor.getString(cursor.getColumnIndex("ext"));
				String stamp = cursor.getString(cursor
						.getColumnIndex("stamp"));
				DateInfo di = new DateInfo(stamp);
				// Any row not sent by this contact is labelled with the nick_me string.
				if (!sendid.equals(uid)) {
					nickName = getString(R.string.nick_me);
				}

				MsgItem mItem ;
				// Rows sent by the local user take their text and pictures from the stored body
				// through UcUtils, while received rows keep the raw body and read pictures from
				// the ext column.
				if (sendid.equals(UcClient.getInstance().getLocalUcID())) {
					mItem = new MsgItem(uid,uid,
							nickName, UcUtils.getInput(body),
							di.getDay(), di.getTime(), stamp,
							UcUtils.getPicInfos(body));
					mItem.setdirection(MsgItem.DIRECTION_TO);
				} else {
					mItem = new MsgItem(uid,uid,
							nickName, body,
							di.getDay(), di.getTime(), stamp,
							MessageInfo.getPicInfos(ext));
					mItem.setdirection(MsgItem.DIRECTION_FROM);
					RosterEntry entry = UcClient.getInstance().getRosterEntryByUser(user);
					// Without a roster entry, a fixed avatar string is used instead.
					if(entry != null)
					{
						mItem.setAvater(entry.getAvatar());
					}else
					{
						mItem.setAvater("2130837706");
					}
				}
				list.add(mItem);
			} while (cursor.moveToPrevious());
		}
		setMsgListAdapter();
	}

	private void setFriendNick() {
		nick = UcClient.getInstance().getFriendName(UcClient.getInstance().getRosterEntryByUser(user),true);
		// A null name falls back to uid, the id taken from the user address.
		if(nick == null)
			nick = uid;
		tv_Nick.setText(nick);
	}

	private void initHandler() {
		handler_FlushView = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				if (what == UiUtils.Flush_Avater) {
				} else if (what == UiUtils.Flush_Presence) {
					Presence p = (Presence) (msg.obj);
					if (p == null)
						return;
					// Presence from other contacts is ignored; only this contact's presence
					// refreshes the avatar and status images.
					if (UcUtils.getUcID(p.getFrom()).equals(uid)) {
						setAvater();
					}
				} else if (what == UiUtils.Flush_MessageView) {
					// With no rows, no adapter is set, so an empty chat shows an empty list.
					if (list == null || list.size() <= 0)
						return;
					// The adapter is created on the first non-empty flush; later flushes only
					// notify it, because it already holds the same list instance.
					if (mListAdapter == null) {
						mListAdapter = new FriendMsgListAdapter(
								FriendChatActivity.this, list,user);
						setListAdapter(mListAdapter);
					} else {
						mListAdapter.notifyDataSetChanged();
               }
               // Scrolls to the newest row; with 5 rows the selection is index 4.
               getListView().setSelection(list.size() - 1);
           }else if(what == UiUtils.Flush_Picture){
        	   // Any finished picture download redraws the visible rows so images loaded since the
        	   // last draw appear.
        	   getListView().invalidateViews();
           	}
			}
		};
	}

	private void initListener() {
		// Touching the list hides the keyboard, and passing the event on to the view keeps
		// scrolling working.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				UiUtils.hideInputMethod(FriendChatActivity.this.getApplication(),v);
				return v.onTouchEvent(me);
			}
		});
		
		View.OnClickListener listener_Send = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String input = et_Input.getText().toString();
				if(input.equals("")){
					UiUtils.ucToast(getApplicationContext(),R.string.info_EmptyMessage);
				}else{
					// The trailing space is added after the sensitive-word check and stays in the
					// body that is stored and sent. Only a truly empty string is rejected above,
					// so whitespace-only input passes.
					if (SensitiveWords.canSend(input, false)) {
						// sendUCMessage receives the input with one space appended, for example
						// "hi" becomes "hi ".
						sendUCMessage(input + " ");
						UiUtils.hideInputMethod(FriendChatActivity.this.getApplication(), v);
					} else {
						UiUtils.ucToast(getApplicationContext(), R.string.sensitive_word_prompt);
					}
				}
			}
		};
		bt_Send.setOnClickListener(listener_Send);

		// One listener serves five views and chooses its action by view id; unknown ids do
		// nothing.
		View.OnClickListener menuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.imageView_ChatMenu:
					FriendChatActivity.this.openOptionsMenu();
					break;
				case R.id.imageView_ChatBack:
					FriendChatActivity.this.finish();
					break;
				case R.id.imageView_Expression:
					FriendChatActivity.this.clickExpressionIcon();
				    break;
				case R.id.editText_Input:
					FriendChatActivity.this.clickContentEditText();
			        break;
				case R.id.imageView_ChatRecords:
				    FriendChatActivity.this.showChatRecordsUI();
					break;
				default:
					break;
				}

			}
		};
		iv_MenuPrompt.setOnClickListener(menuListener);
		iv_Back.setOnClickListener(menuListener);
		iv_Chat_Records.setOnClickListener(menuListener);
		iv_Expression.setOnClickListener(menuListener);
		et_Input.setOnClickListener(menuListener);

		ucPacketListener = new UcPacketListener() {
			@Override
			public void processMessageInfo(MessageInfo mi) {
				// Only processMessageInfo acts; the other callbacks are empty.
				UiUtils.log(className,"from=" + mi.message.getFrom() + " body=" + mi.message.getBody());
				// Compares the bare address, so a sender with a resource, for example "a@b/res",
				// still matches user "a@b".
				if (UcUtils.getBareJID(mi.message.getFrom()).equals(user)) {
					// Messages without a body are skipped, so they neither add a row nor clear the
					// manager's stored messages.
					if (mi.message.getBody() != null) {
						// Appends the row from within this callback and then posts a refresh to
						// the handler.
						updateMsgList(mi);
						//将收到的此人的聊天记录从到message列表中删除
						UcPacketManager.getInstance().clearFriendMessage(user);
					}
				}
			}

			@Override
			public void processPresence(Presence presence) {}
			@Override
			public void recentListChanged(String user) {}
			@Override
			public void messageCountChanged(int count) {}

			@Override
			public void processMessage(org.jivesoftware.smack.packet.Message message) {}
		};
		
		rosterListener = new RosterListener() {
			Message msg = null;

			@Override
			public void entriesAdded(Collection<String> addresses) {
			}

			@Override
			public void entriesUpdated(Collection<String> addresses) {
			}

			@Override
			public void entriesDeleted(Collection<String> addresses) {
			}

			@Override
			public void presenceChanged(Presence p) {
				// Each callback obtains a fresh Message, and the field only holds the latest one.
				msg = handler_FlushView.obtainMessage(UiUtils.Flush_Presence);
				msg.obj = p;
				handler_FlushView.sendMessage(msg);
			}
		};
		
		ucPictureListener = new UcPictureListener(){
			Message msg = null;
			@Override
			public void downLoadOver(String url) {
				// The url is not checked, so a download for any chat triggers a redraw here.
				msg = handler_FlushView.obtainMessage(UiUtils.Flush_Picture);
				handler_FlushView.sendMessage(msg);
			}};
	}

	/**
	 * Runs from onCreate and from every onResume; when the manager holds a message list for this
	 * contact, that list is removed from the manager afterwards.
	 */
	private void initMsgList() {
		List<MessageInfo> messageInfoList = UcPacketManager.getInstance().getFriendMessageList(user);
		if(messageInfoList != null){
			for(MessageInfo mi :messageInfoList) {
			}

			UcPacketManager.getInstance().removeFriendMessage(user);
		}
	}

    private void setAvater() {
        UcAvaterManager.getInstance().setRosterAvater(this,user,avater,iv_Avater,iv_Status,false);
    }

    private void updateAvater() {
    	// A null result means no bitmap is available yet, which is the only case that starts a
    	// download.
    	avaterInfo = UcAvaterManager.getInstance().getBitmapOfRosterAvater(this, avater);
		if (avaterInfo == null
				&& (getAvaterSyncTask == null || getAvaterSyncTask.getStatus()
						.equals(AsyncTask.Status.FINISHED))) {
			getAvaterSyncTask = new GetFriendAvaterSyncTask();
			getAvaterSyncTask.execute();
		}
    }
    
	/**
	 * doInBackground downloads on a worker thread; onPostExecute runs on the UI thread and
	 * refreshes the avatar only when the download reports success.
	 */
	private class GetFriendAvaterSyncTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean b) {
			if (b) {
				setAvater();
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return UcAvaterManager.getInstance().downLoadAvaterByUrl(FriendChatActivity.this, uid, avater);
		}
	}

    /**
     * Builds a received row from the message's own date info and pictures, labelled with the
     * current nick, and uses the roster avatar when an entry exists.
     */
    private void addMsgItem(MessageInfo mi) {
        RosterEntry entry = UcClient.getInstance().getRosterEntryByUser(user);
        MsgItem msgItem = new MsgItem(uid,uid,nick,mi.message.getBody(),
                                      mi.dateInfo.getDay(),mi.dateInfo.getTime(),
                                      mi.dateInfo.getStamp(),mi.picInfos);
        msgItem.setdirection(MsgItem.DIRECTION_FROM);
        if (entry != null) {
            msgItem.setAvater(entry.getAvatar());
        } else {
            msgItem.setAvater("2130837706");
        }
        list.add(msgItem);
    }

	private void updateMsgList(MessageInfo mi) {
        addMsgItem(mi);
		setMsgListAdapter();
	}

	/**
	 * Handles outgoing text. One DateInfo serves both the database insert and the row, so the
	 * stored stamp matches the displayed one, and the stored body keeps the appended space.
	 */
	private void updateMsgList(String body) {
		DateInfo date = new DateInfo();
		UcDBManager.getInstance().insertMessage(this, uid,
				UcClient.getInstance().getLocalUcID(), null, body, null, date.getStamp());
		
		MsgItem mItem = new MsgItem(UcClient.getInstance().getLocalUcID(),
				UcClient.getInstance().getLocalUcID(),
				getString(R.string.nick_me), UcUtils.getInput(body),
				date.getDay(), date.getTime(), date.getStamp(),
				UcUtils.getPicInfos(body));
		mItem.setdirection(MsgItem.DIRECTION_TO);
		list.add(mItem);
		setMsgListAdapter();
    }

    private void sendUCMessage(String body) {
		// The message is stored and shown before the client sends it, and the input box is cleared
		// afterwards.
		updateMsgList(body);
        UcClient.getInstance().chat(user, UcUtils.getInput(body));
		et_Input.setText("");
    }

	// ////////////////Option Menu
	// Start//////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.friend_chat_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.friend_chat_management:
			showFriendManagementUI();
			break;
		case R.id.friend_chat_About:
			showAboutUI();
			break;
		default:
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	private void showFriendManagementUI() {
		Intent it = new Intent();
		it.setClass(FriendChatActivity.this, FriendsManagementActivity.class);
		// The management screen receives the full address, while the history screen below receives
		// the id and nick instead.
		it.putExtra("user", user);
		startActivity(it);
	}

	private void showAboutUI() {
		Intent it = new Intent();
		it.setClass(FriendChatActivity.this, AboutActivity.class);
		startActivity(it);
	}

    private void showChatRecordsUI() {
    	Intent it = new Intent();
    	it.setClass(FriendChatActivity.this, ChatHistoryActivity.class);
    	it.putExtra("isGroup", false);
    	it.putExtra("uid", this.uid);
		it.putExtra("nick", this.nick);
    	startActivity(it);
	}
    
    private void insertText(String text)
	{
		// A negative selection start, which means there is no cursor, falls through to append.
		// With "hello" and the cursor at 3, the text goes in after "hel".
		int nIndex = et_Input.getSelectionStart();
		Editable editText = et_Input.getEditableText();
		if(nIndex >= 0 && nIndex <= editText.length())
			editText.insert(nIndex, text);
		else
			editText.append(text);
	}

    private void clickExpressionItem(int p) {
    	// Positions outside the face list are ignored.
    	if (exList != null && exList.size() > p) {
    		String insertString = exList.get(p).getValue();
    		insertText(insertString);
    	}
    }
    
    private void showExpressionView(int visibility) {
    	fGridView.setVisibility(visibility);
		// The face list is built only once, but the click listener and adapter below are created
		// again on every call, including calls that hide the grid.
		if (exAdapter == null && exList == null) {
			ChatFaceList ctlist = new ChatFaceList();
			exList = ctlist.getList();
		}
		
		fGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int p,
					long arg3) {
				clickExpressionItem(p);
			}});
		
		exAdapter = new ExpressionAdapter(this, exList);
		fGridView.setAdapter(exAdapter);
    }

	private void clickExpressionIcon() {
		// The keyboard is hidden before the face grid is shown so the two do not cover each other.
		UiUtils.hideInputMethod(FriendChatActivity.this, et_Input);
		showExpressionView(View.VISIBLE);
	}

	private void clickContentEditText() {
		// Tapping the input box hides the face grid.
		showExpressionView(View.GONE);
	}

	@Override
	protected void onResume() {
		// Listeners are added on every resume and removed in finish and onDestroy.
		initMsgList();
		setFriendNick();
		UcClient.getInstance().addRosterListener(rosterListener);
		UcPacketManager.getInstance().addPacketListener(ucPacketListener);
		UcPictureManager.getInstance().addPictureListener(ucPictureListener);
		super.onResume();
	}

	@Override
	public void finish() {
		// Listeners are removed before super.finish; onDestroy removes them again, so a normal
		// finish calls each remove method twice.
		UcClient.getInstance().removeRosterListener(rosterListener);
		UcPacketManager.getInstance().removePacketListener(ucPacketListener);
		UcPictureManager.getInstance().removePictureListener(ucPictureListener);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Also when the system destroys this screen without finish.
		UcClient.getInstance().removeRosterListener(rosterListener);
		UcPacketManager.getInstance().removePacketListener(ucPacketListener);
		UcPictureManager.getInstance().removePictureListener(ucPictureListener);
		super.onDestroy();
	}

	// //////////////////////////////////////////Option Menu
	// End////////////////////////////////////////////////
}
