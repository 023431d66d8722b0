/*
 * Lists the weibo, MSN and GTalk accounts known to the shared ThirdImManager and lets the user
 * open a bind screen or log each account in or out. onCreate starts a background query of bound
 * accounts, wires row clicks to BindActivity and button clicks to login or logout tasks, and then
 * registers a listener. Listener callbacks become Handler messages that redraw the rows and show a
 * per-service failure dialog. Each AsyncTask is kept in a field so repeated clicks cannot start a
 * duplicate, and onDestroy cancels all three and removes the listener.
 */
package cn.com.galvevio.uc.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.ext.ThirdImInfo;
import cn.com.galvevio.uc.ext.ThirdImListener;
import cn.com.galvevio.uc.ext.ThirdImManager;
import cn.com.galvevio.uc.ext.ThirdImManager.Type;
import cn.com.galvevio.uc.util.UiUtils;

/**
 * 
 * @public Package:cn.com.galvevio.uc.ui Description:帐号设置界面
 */
public class AccountSettingActivity extends UcActivity {
	private View view_Weibo = null;
	private View view_Msn = null;
	private View view_Gtalk = null;

	private TextView tv_Weibo = null;
	private TextView tv_Msn = null;
	private TextView tv_Gtalk = null;

	private Button bt_weibo = null;
	private Button bt_msn = null;
	private Button bt_gtalk = null;

	/**
	 * Each task field doubles as a guard: a new task starts only when the field is null or its
	 * task has FINISHED.
	 */
	private QueryBindAsyncTask queryBindAsyncTask = null;
	private EnableAsyncTask enableAsyncTask = null;
	private DisableAsyncTask disableAsyncTask = null;
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		checkBinded();
		setViewOnClickListener();
		setButtonOnClickListener();
		initHandler();
		// The listener is added only after initHandler, because its callbacks post messages to
		// handler.
		ThirdImManager.getInstance().addListener(thirdImListener);
	}

	private void initView() {
		setContentView(R.layout.account_setting);
		LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		layout.addView(LayoutInflater.from(this).inflate(
				R.layout.title_without_icon, null));
		TextView tvTitle = (TextView) findViewById(R.id.textView_Title);
		tvTitle.setText(R.string.account_setting);
		view_Weibo = findViewById(R.id.View_AccountSetting_BindWeibo);
		view_Msn = findViewById(R.id.View_AccountSetting_BindMSN);
		view_Gtalk = findViewById(R.id.View_AccountSetting_BindGTalk);

		tv_Weibo = (TextView) findViewById(R.id.textView_AccountSetting_Weibo_account);
		tv_Msn = (TextView) findViewById(R.id.textView_AccountSetting_MSN_account);
		tv_Gtalk = (TextView) findViewById(R.id.textView_accountSetting_GTalk_account);

		bt_weibo = (Button) findViewById(R.id.bt_accountt_setting_weibo);
		bt_msn = (Button) findViewById(R.id.bt_accountt_setting_msn);
		bt_gtalk = (Button) findViewById(R.id.bt_accountt_setting_gtalk);
	}

	private void setViewOnClickListener() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.View_AccountSetting_BindWeibo:
					showBindUI(ThirdImManager.Type.weibo);
					break;
				case R.id.View_AccountSetting_BindMSN:
					showBindUI(ThirdImManager.Type.msn);
					break;
				case R.id.View_AccountSetting_BindGTalk:
					showBindUI(ThirdImManager.Type.gtalk);
					break;
				default:
					break;
				}

			}
		};
		view_Weibo.setOnClickListener(onClickListener);
		view_Msn.setOnClickListener(onClickListener);
		view_Gtalk.setOnClickListener(onClickListener);
	}

	/**
	 * BindActivity receives the service as its enum name under the "type" extra.
	 */
	private void showBindUI(Type type) {
		if (type != null) {
			Intent intent = new Intent();
			intent.putExtra("type", type.toString());
			intent.setClass(AccountSettingActivity.this, BindActivity.class);
			this.startActivity(intent);
		}
	}

	private void setButtonOnClickListener() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.bt_accountt_setting_weibo:
					enable_DisableIM(ThirdImManager.Type.weibo,
							bt_weibo.getText().toString());

					break;
				case R.id.bt_accountt_setting_msn:
					enable_DisableIM(ThirdImManager.Type.msn, bt_msn.getText()
							.toString());

					break;
				case R.id.bt_accountt_setting_gtalk:
					enable_DisableIM(ThirdImManager.Type.gtalk, bt_gtalk
							.getText().toString());

					break;

				default:
					break;
				}
			}
		};

		bt_weibo.setOnClickListener(onClickListener);
		bt_msn.setOnClickListener(onClickListener);
		bt_gtalk.setOnClickListener(onClickListener);

	}

	/**
	 * The button's current label picks the action: the im_enable text starts a login task and the
	 * im_disable text starts a logout task, while any other label does nothing. The type goes in a
	 * one-element array for the varargs execute call.
	 */
	private void enable_DisableIM(Type type, String text) {
		if (type != null && text != null) {
			Type[] t = new Type[1];
			t[0] = type;
			if (text.equals(AccountSettingActivity.this
					.getString(R.string.im_enable))) {
				// A click while an earlier enable task is pending or running is dropped.
				if (enableAsyncTask == null
						|| enableAsyncTask.getStatus().equals(
								AsyncTask.Status.FINISHED)) {
					enableAsyncTask = new EnableAsyncTask();
					enableAsyncTask.execute(t);
				}

			} else if (text.equals(AccountSettingActivity.this
					.getString(R.string.im_disable))) {
				if (disableAsyncTask == null
						|| disableAsyncTask.getStatus().equals(
								AsyncTask.Status.FINISHED)) {
					disableAsyncTask = new DisableAsyncTask();
					disableAsyncTask.execute(t);
				}
			}
		}
	}

	private void initHandler() {
		// The Handler is created on the main thread during onCreate, so handleMessage runs there
		// and may update views.
		handler = new Handler() {
			ThirdImManager.Type type = null;
			int w = -1;

			public void handleMessage(Message msg) {

				// Every message redraws all three rows first, whatever the result; the type in obj
				// only chooses which failure dialog to show.
				setBindedAccount();
				w = msg.what;
				type = (Type) (msg.obj);
				// Success needs nothing beyond the redraw; a failure shows a dialog titled per
				// service with the text stored under "error".
				if (w == UcRetCode.Success) {
				} else if (w == UcRetCode.Failed) {
					String error = msg.getData().getString("error");
					UiUtils.log("=========", "w=" + w + " type=" + type
							+ " error=" + error);
					if (type.equals(ThirdImManager.Type.weibo))
						UiUtils
								.get_OK_Dialog(AccountSettingActivity.this,
										R.string.start_weibo_failed, error)
								.show();
					else if (type.equals(ThirdImManager.Type.msn))
						UiUtils.get_OK_Dialog(AccountSettingActivity.this,
								R.string.start_msn_failed, error).show();
					else if (type.equals(ThirdImManager.Type.gtalk))
						UiUtils
								.get_OK_Dialog(AccountSettingActivity.this,
										R.string.start_gtalk_failed, error)
								.show();
				}
			}
		};

	}

	/**
	 * For each service the button is shown only when a user name exists, labelled im_disable when
	 * logged in and im_enable otherwise, and hidden when nothing is bound. These labels are what
	 * enable_DisableIM compares against.
	 */
	private void setBindedAccount() {
		ThirdImInfo thirdIm = ThirdImManager.getInstance().getThirdIM(Type.weibo);
		// The weibo row text comes from getSinaPass, while its button visibility still depends on
		// getUserName.
		tv_Weibo.setText(thirdIm.getSinaPass());
		if (thirdIm.getUserName() != null) {
			bt_weibo.setVisibility(View.VISIBLE);
			if (thirdIm.isLogin())
				bt_weibo.setText(R.string.im_disable);
			else
				bt_weibo.setText(R.string.im_enable);
		} else
			bt_weibo.setVisibility(View.GONE);

		thirdIm = ThirdImManager.getInstance().getThirdIM(Type.msn);
		tv_Msn.setText(thirdIm.getUserName());
		if (thirdIm.getUserName() != null) {
			bt_msn.setVisibility(View.VISIBLE);
			if (thirdIm.isLogin())
				bt_msn.setText(R.string.im_disable);
			else
				bt_msn.setText(R.string.im_enable);
		} else
			bt_msn.setVisibility(View.GONE);

		thirdIm = ThirdImManager.getInstance().getThirdIM(Type.gtalk);
		tv_Gtalk.setText(thirdIm.getUserName());
		if (thirdIm.getUserName() != null) {
			bt_gtalk.setVisibility(View.VISIBLE);
			if (thirdIm.isLogin())
				bt_gtalk.setText(R.string.im_disable);
			else
				bt_gtalk.setText(R.string.im_enable);
		} else
			bt_gtalk.setVisibility(View.GONE);
	}

	/**
	 * 检查是否有绑定的帐号
	 */
	private void checkBinded() {
		// The same guard as for the login tasks, so a query starts only when none is in flight.
		if (queryBindAsyncTask == null
				|| queryBindAsyncTask.getStatus()
						.equals(AsyncTask.Status.FINISHED)) {
			queryBindAsyncTask = new QueryBindAsyncTask();
			// A one-element array holding null satisfies the varargs signature; doInBackground
			// ignores it.
			queryBindAsyncTask.execute(new Void[] { null });
		}
	}

	@Override
	protected void onResume() {
		// Redraws from the manager's current state each time the screen returns, e.g. after
		// BindActivity closes.
		setBindedAccount();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removing the listener stops callbacks reaching a destroyed activity, and cancel(true)
		// may interrupt background work that is still running.
		ThirdImManager.getInstance().removeListener(thirdImListener);
		if (queryBindAsyncTask != null) {
			queryBindAsyncTask.cancel(true);
		}
		if (enableAsyncTask != null) {
			enableAsyncTask.cancel(true);
		}
		if (disableAsyncTask != null) {
			disableAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Turns manager callbacks into handler messages: what holds the result code and obj the
	 * service type, and on failure the error text goes into a bundle under "error", the key
	 * handleMessage reads.
	 */
	ThirdImListener thirdImListener = new ThirdImListener() {
		Message message = null;

		@Override
		public void startSuccessfull(Type type) {
			message = handler.obtainMessage(UcRetCode.Success);
			message.obj = type;
			handler.sendMessage(message);
		}

		@Override
		public void startfailed(Type type, String errorMessage) {
			
			message = handler.obtainMessage(UcRetCode.Failed);
			message.obj = type;
			Bundle b = new Bundle();
			b.putString("error", errorMessage);
			message.setData(b);
			handler.sendMessage(message);
		}

	};

	private class QueryBindAsyncTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPostExecute(Integer ret) {
			if (!isCancelled()) {
				setBindedAccount();
			}
		}

		@Override
		protected Integer doInBackground(Void... v) {
			// queryBinded runs off the main thread, and Success is returned whatever it does.
			ThirdImManager.getInstance().queryBinded(AccountSettingActivity.this);
			return UcRetCode.Success;
		}
	}

	private class EnableAsyncTask extends
			AsyncTask<ThirdImManager.Type, Integer, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			// The integer result is not checked; the rows are simply redrawn from the manager's
			// state.
			setBindedAccount();
		}

		@Override
		protected Integer doInBackground(Type... params) {
			// Only the first type is used, and enable_DisableIM passes exactly one.
			return ThirdImManager.getInstance().loginIM(AccountSettingActivity.this,
					params[0]);
		}

	}

	private class DisableAsyncTask extends
			AsyncTask<ThirdImManager.Type, Integer, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			setBindedAccount();
		}

		@Override
		protected Integer doInBackground(Type... params) {
			return ThirdImManager.getInstance().logOutIM(AccountSettingActivity.this,
					params[0]);
		}

	}

}
