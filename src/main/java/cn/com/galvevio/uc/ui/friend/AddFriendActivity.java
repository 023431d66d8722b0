/*
 * Shows a screen where the user searches for a friend by UID or by nickname, with one input panel
 * visible at a time, and opens SeekResultActivity for the chosen search. onCreate builds the
 * views, sets the title and then attaches one shared click listener. Tapping a title switches
 * panels, and tapping a search button checks the input. A valid entry is sent as a "type" extra
 * plus either a "uid" or a "nick" extra. A UID must be at least 5 characters after trimming, and
 * shorter entries get a reusable error dialog.
 */
package cn.com.galvevio.uc.ui.friend;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.ui.UcActivity;
import cn.com.galvevio.uc.util.UiUtils;

public class AddFriendActivity extends UcActivity {
	/**
	 * Search kinds sent in the "type" extra: Uid is 1, Nick is 2 and condition is 3, because each
	 * is derived from SeekType_Uid.
	 */
	public static int SeekType_Uid = 1;
	public static int SeekType_Nick = SeekType_Uid + 1;
	public static int SeekType_condition = SeekType_Uid + 2;

	
	private TextView tv_Title;//标题
	private TextView tv_AddFriendByUid = null;//标题-“根据UID查找”
	private TextView tv_AddFriendByNick = null;//标题-“根据昵称查找”
	private EditText et_Account = null;//UID输入框
	private EditText et_Nick = null;//昵称输入框
	private View view_AddFriendByUid = null;//UID输入框所在view，UID标题点击后，设置其visibility、清空nickEditText中的内容
	private View view_AddFriendByNick = null;
	private Button bt_SeekByUID = null;//“根据UID查找”按钮
	private Button bt_SeekByNick = null;
	private Dialog dialog_InputError = null;//如果UID输入框内容小于5个字符，则弹出dialog提示
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run first, because initInfo and initOnClickListener use the fields that initView
		// assigns.
		initView();
		initInfo();
		initOnClickListener();		
		
	}

	private void initView() {
		setContentView(R.layout.add_friend);
		
		LinearLayout topBarLayout_LinearLayout = 
			(LinearLayout)findViewById(R.id.LinearLayout_Title);
		// The title layout is added before textView_Title is looked up, so the search also covers
		// the views inflated here.
		topBarLayout_LinearLayout.addView(
			LayoutInflater.from(this).inflate(R.layout.title_without_icon, null));
		tv_Title = (TextView)findViewById(R.id.textView_Title);
		
		
		tv_AddFriendByUid = (TextView)findViewById(R.id.textView_AddFriendByUid);
		tv_AddFriendByNick = (TextView)findViewById(R.id.textView_AddFriendByNick);
		
		et_Account = (EditText)findViewById(R.id.editText_InputAccount);
		et_Nick = (EditText)findViewById(R.id.editText_InputNick);
		
		view_AddFriendByUid = findViewById(R.id.view_AddFriendByUid);
		view_AddFriendByNick = findViewById(R.id.view_AddFriendByNick);
		
		bt_SeekByUID = (Button)findViewById(R.id.button_SeekByUID);
		bt_SeekByNick = (Button)findViewById(R.id.button_SeekByNick);
		
	}

	private void initInfo() {
		tv_Title.setText(R.string.addFriend);
		
		
	}
	
	private void initOnClickListener() {
		// A single listener serves all four clickable views and dispatches on the clicked view's
		// id.
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				
				switch (id) {
				case R.id.textView_AddFriendByUid:
					onClickAddFriendTitle(id);
					break;
					
				case R.id.button_SeekByUID:

					showSeekUidResultUI();
					break;
					
				case R.id.textView_AddFriendByNick:
					onClickAddFriendTitle(id);
					break;
					
				case R.id.button_SeekByNick:

					showSeekNickResultUI();
					break;

				default:
					break;
				}
				
			}
			
		};
		
		tv_AddFriendByUid.setOnClickListener(onClickListener);
		tv_AddFriendByNick.setOnClickListener(onClickListener);
		bt_SeekByUID.setOnClickListener(onClickListener);
		bt_SeekByNick.setOnClickListener(onClickListener);
		
	}
	
	/**
	 * Shows the chosen panel and hides the other one. It also empties the other panel's field so
	 * that hidden text is not left behind; for example, tapping the nickname title clears any UID
	 * already typed.
	 */
	private void onClickAddFriendTitle(int id) {
		if (tv_AddFriendByUid.getId() == id) {
			if (view_AddFriendByUid.getVisibility() != View.VISIBLE) {
				view_AddFriendByUid.setVisibility(View.VISIBLE);
			}
			et_Nick.setText("");
			view_AddFriendByNick.setVisibility(View.GONE);
			

		} 
		else if (tv_AddFriendByNick.getId() == id) {
			if (view_AddFriendByNick.getVisibility() != View.VISIBLE) {
				view_AddFriendByNick.setVisibility(View.VISIBLE);
			}
			
			et_Account.setText("");
			view_AddFriendByUid.setVisibility(View.GONE);
		}	
	}
	
	private void showSeekUidResultUI() {
		String uid = et_Account.getText().toString();
		
		if (uid == null) {
			UiUtils.ucToast(this, R.string.uid_can_not_be_null);
		} 
		else {
			uid = uid.trim();
			// The length is measured after trimming, so "  ab12 " becomes "ab12" with length 4 and
			// gets the error dialog rather than a search.
			int len = uid.length();
			if (len == 0) {
				UiUtils.ucToast(this, R.string.uid_can_not_be_null);
			}
			else if (len < 5) {
				showInputErrorDialog();
				
			} else { 

				// SeekResultActivity receives type 1 and the trimmed UID.
				Intent intent = new Intent();
				intent.putExtra("type", SeekType_Uid);
				intent.putExtra("uid", uid);		
				intent.setClass(this, SeekResultActivity.class);
					
				startActivity(intent);
				}
		}
			
	}
	private void showSeekNickResultUI() {
		String nick = et_Nick.getText().toString();
		
		
		if (nick == null) {
			UiUtils.ucToast(this, R.string.nick_can_not_be_null);
		} 
		else {
			// Whitespace-only input trims to length 0 and shows the empty-nickname toast; any
			// other length starts the search.
			nick = nick.trim();
			int len = nick.length();
			if (len == 0) {
				UiUtils.ucToast(this, R.string.nick_can_not_be_null);
			} 
			else {
				Intent intent = new Intent();
				intent.putExtra("type", SeekType_Nick);
				intent.putExtra("nick", nick);		
				intent.setClass(this, SeekResultActivity.class);

					
				startActivity(intent);
				}
			
		}

	}
	
	private void showInputErrorDialog() {	
		// The dialog is built on first use and reused on later errors.
		if (dialog_InputError == null) {
			dialog_InputError = UiUtils.get_OK_Dialog(this, R.string.input_error, R.string.five_characters_at_least);
		}
		dialog_InputError.show(); 
	}
	
}
