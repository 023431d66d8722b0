/*
 * Shows a read-only list of one contact's profile fields under a title bar, using the title from
 * the intent or a default user-info string. The fields come from one of two sources. When the
 * screen was opened from a user search they are read straight from intent extras; otherwise they
 * come from a VCard loaded on a background task. In both paths the fields are filled first, and
 * then addViews renders every field as a key/value row with dividers between rows. finish cancels
 * any load still in progress.
 */
package cn.com.galvevio.uc.ui.friend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ui.UcActivity;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.Date;

import org.jivesoftware.smackx.packet.VCard;

/**
 * 
 * 功能：展示更多个人详细信息
 * 流程：初始化标题-initTitle->填写view-initView->获取个人信息-initInfo
 */
public class FriendDetailsActivity extends UcActivity{

	private String title;

	private String user;

	private String uid;
	
	private String nick;
	
	private String mood;
	
	private String fullName;
	
	private String gender;
	
	private String bDay;

	/**
	 * Age is held as text; on the VCard path it is derived from the BDAY year.
	 */
	private String age;
	
	private String country;
	
	private String region;
	
	private String locality;
	
	private String self_intro;
	

	/**
	 * Holds the current load so doGetVCard can avoid starting a second one and finish can cancel
	 * it.
	 */
	private GetVCardAsyncTask getVCardAsyncTask = null;

	/**
	 * Order matters: the title must be read before initView uses it, and initView must set the
	 * layout before addViews looks up LinearLayout_GroupDetails.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle();
		initView();
		initInfo();
	}

	private void initTitle() {
		// 初始化标题
		title = getIntent().getStringExtra("title");
	}

	private void initView() {
		// 设置显示界面
		setContentView(R.layout.group_details);
		// 填写标题
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		View tv = LayoutInflater.from(this).inflate(R.layout.title_without_icon,
				null);
		ll.addView(tv);

		// With no title extra, the generic user-info string is shown.
		if (title != null) {
			((TextView) findViewById(R.id.textView_Title)).setText(title);
		} else {
			((TextView) findViewById(R.id.textView_Title))
					.setText(R.string.user_info);
		}

	}

	private void initInfo() {
		// 通过N种获取方式
		
		boolean isSeekUser=getIntent().getBooleanExtra("isSeekUser", false);
		//是否是查人界面发起的
		if(isSeekUser){
			// The search path needs no network and renders synchronously.
			initDataFromSeekInfo();
		}else{
			//如果都不是从查人界面发起的
			user = getIntent().getStringExtra("user");
			uid = getIntent().getStringExtra("uid");
			// Rows appear only after the background load reaches onPostExecute.
			doGetVCard();
		}

	}
	
	private void initDataFromSeekInfo(){
		uid = getIntent().getStringExtra("uid");
		nick = getIntent().getStringExtra("nick");
		gender= getIntent().getStringExtra("gender");
		// Search results use the codes "m" and "f". Any other non-null code shows "-", and a null
		// code stays null.
		if (gender != null) {
			if (gender.equals("m"))
				gender = getString(R.string.male).toString();
			else if(gender.equals("f")) 
				gender= getString(R.string.female).toString();
			else
				gender="-";
		}
		
		age = getIntent().getStringExtra("age");
		region = getIntent().getStringExtra("province");
		locality = getIntent().getStringExtra("city");
		
		addViews();
	}

	private void doGetVCard() {
		// A new load starts only when none exists or the previous one has finished, so a repeated
		// call during a load does nothing.
		if (getVCardAsyncTask == null
				|| getVCardAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			getVCardAsyncTask = new GetVCardAsyncTask();
			getVCardAsyncTask.execute((Void) null);
		}
	}

	private class GetVCardAsyncTask extends AsyncTask<Void, Integer, VCard> {

		@Override
		protected void onPostExecute(VCard result) {
			// Fields are filled first, but rows are added only if the task was not cancelled by
			// finish.
			initOtherInfo(result);
			if (!isCancelled())
				addViews();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected VCard doInBackground(Void... params) {
			VCard vcard = null;
			// For the user's own ID, the cached own card is tried first, with getVCard() as a
			// fallback. Any other contact is looked up by the user extra, not by uid.
			if (uid.equals(UcClient.getInstance().getLocalUcID())) {
				vcard = UcClient.getInstance().getMyVCard();
				if (vcard == null) {
					vcard = UcClient.getInstance().getVCard();
				}
			} else
				vcard = UcClient.getInstance().getVCard(user);

			return vcard;
		}
	}

	private void initOtherInfo(VCard vcard) {
		// A null card leaves every field at its previous value, which is null on this path, and
		// the rows are still added.
		if (vcard != null) {
			nick = vcard.getNickName();
			mood = vcard.getField("x-mood");
			fullName = vcard.getField("FN");
			gender = vcard.getField("x-gender");
			// Here any non-null code other than "m" shows female, unlike the search path, which
			// maps unknown codes to "-".
			if (gender != null) {
				if (gender.equals("m")) {
					gender = getString(R.string.male).toString();
				} else {
					gender = getString(R.string.female).toString();
				}
			}
			
			bDay = vcard.getField("BDAY");
			age = getAgeFromBDay(bDay);
			country=vcard.getAddressFieldHome("CTRY");
			region = vcard.getAddressFieldHome("REGION");
			locality = vcard.getAddressFieldHome("LOCALITY");
			self_intro = vcard.getField("DESC");
		}
	}
	
	/**
	 * Age is the current year minus the first four characters of BDAY parsed as a year, so a BDAY
	 * beginning "1990" gives currentYear − 1990. Month and day are not used.
	 */
	private String getAgeFromBDay(String bDay){
		UiUtils.log(getClass().getSimpleName(),"bDay="+bDay);
		if (bDay != null&&bDay.length()>=4) {
			UiUtils.log(getClass().getSimpleName(), "now-year="+(new Date().getYear()+1900));
			// Date.getYear counts from 1900, hence the +1900.
			int currentYear=new Date().getYear()+1900;
			int byear=0;
			try{
				byear=Integer.parseInt(bDay.substring(0, 4));
			}catch(NumberFormatException e){
				// A non-numeric first four characters gives an empty age.
				return "";
			}
			
			return(currentYear-byear)+"";
		} else {
			// A null BDAY or one shorter than four characters also gives an empty age.
			return "";
		}

	}

	private void addViews() {
		// 添加界面
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout_GroupDetails);
		//需要在这里添加中间的横线
		uid=UcUtils.emailDecode(uid);
		// Rows are appended in a fixed order with a divider between each pair. Fields the search
		// path never sets (mood, fullName, country, self_intro) are passed as null.
		ll.addView(UiUtils.getKeyValueView(this, R.string.details_ID, uid));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils.getKeyValueView(this, R.string.friend_nick, nick));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils.getKeyValueView(this, R.string.friend_mood, mood));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils.getKeyValueView(this, R.string.friend_FN, fullName));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils.getKeyValueView(this, R.string.friend_Gender,
				gender));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils.getKeyValueView(this, R.string.friend_Age, age));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils.getKeyValueView(this, R.string.friend_CTRY,country));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils
				.getKeyValueView(this, R.string.friend_REGION, region));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils.getKeyValueView(this, R.string.friend_LOCALITY,
				locality));
		ll.addView(UiUtils.getDividerView(this));
		ll.addView(UiUtils
				.getKeyValueView(this, R.string.friend_DESC, self_intro));
		
	}

	@Override
	public void finish() {
		if (getVCardAsyncTask != null) {
			// Cancelling with interruption stops a load that is still running from adding rows
			// after the screen closes.
			getVCardAsyncTask.cancel(true);
		}
		super.finish();
	}

}
