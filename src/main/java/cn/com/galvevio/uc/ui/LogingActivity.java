/*
 * Shows a waiting screen while running the login off the UI thread, using the ID, password and
 * option flags from the extras LoginActivity sent. After checking the network, it initialises
 * UcClient with those values and runs one LoginUcSyncTask. The outcome returns to LoginActivity
 * through setResult with RESULT_LOGIN, carrying RETCODE and REASON in the reused incoming intent.
 * On success, the login info is saved and MainTab is started before that result is set.
 */
package cn.com.galvevio.uc.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.UcReturnInfo;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.util.UiUtils;

public class LogingActivity extends Activity {
	private String ucID;
	private String password;
	private boolean remember;
	private boolean isAutoLogin;
	private boolean isInvisible;
	private boolean isAcceptGroupMsg;
	private boolean isOpenVibrator;
	private boolean isMutely;

	/**
	 * The incoming intent is kept and reused as the result intent, so the result also carries the
	 * original extras.
	 */
	private Intent intent;
	// 登录状态
	private TextView tv_Info;
	private LoginUcSyncTask loginUcSyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		initData();

		loginUC();
	}

	private void initView() {
		setContentView(R.layout.login_waiting);
		tv_Info = (TextView) findViewById(R.id.textView_LoginWaiting);
	}

	private void initData() {
		this.intent = getIntent();
		// Extras are expected to be present. Boolean keys read without a default come back false
		// when absent.
		Bundle b = intent.getExtras();

		ucID = b.getString("ID");
		password = b.getString("PASSWORD");
		remember = b.getBoolean("REMEMBER");
		isAutoLogin = b.getBoolean("AutoLogin");
		isInvisible = b.getBoolean("Invisible");
		isAcceptGroupMsg = b.getBoolean("AcceptGroupMsg");
		isOpenVibrator = b.getBoolean("OpenVibrator", false);
		isMutely = b.getBoolean("Mutely", false);
	}

	/**
	 * 登录UC服务器
	 */
	private void loginUC() {
		// 1、判断网络状态，如果网络不正常，则返回无网络结果
		if (UiUtils.haveActiveNetWork(this)) {
			// 2、初始化UC客户端
			UcClient.getInstance().init(ucID, password, isInvisible,
					isAcceptGroupMsg, isOpenVibrator, isMutely,
					getApplicationContext());
			// 3、登录
			if (loginUcSyncTask == null
					|| loginUcSyncTask.getStatus().equals(
							AsyncTask.Status.FINISHED)) {
				// A new task is created only when none exists or the previous one finished; a
				// running task is left alone.
				loginUcSyncTask = new LoginUcSyncTask();
				loginUcSyncTask.execute((Void[]) null);
			}
		} else {
			// Without a network it reports NoNetWork with an empty reason straight away and never
			// touches UcClient.
			this.intent.putExtra(LoginActivity.RETCODE, UcRetCode.NoNetWork);
			this.intent.putExtra(LoginActivity.REASON, "");
			this.setResult(LoginActivity.RESULT_LOGIN, this.intent);
			this.finish();
		}
	}

	private void showMainUI() {
		// Preferences are written only after a successful login, so a failed attempt keeps the
		// previously saved values.
		rememberPassword();
		Intent intent = new Intent();
		intent.setClass(this, MainTab.class);
		startActivity(intent);
	}

	/**
	 * 保存此次登录的信息,包括记住密码，自动登录
	 */
	private void rememberPassword() {
		SharedPreferences settings = getSharedPreferences("LOGIN_INFOS",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ID", ucID);
		// With remember off, the stored password is overwritten with "", so LoginActivity will not
		// refill it.
		if (remember) {
			editor.putString("PASSWORD", password);
		} else {
			editor.putString("PASSWORD", "");
		}
		editor.putBoolean("REMEMBER", remember);
		editor.putBoolean("AutoLogin", isAutoLogin);
		editor.putBoolean("Invisible", isInvisible);
		editor.putBoolean("AcceptGroupMsg", isAcceptGroupMsg);
		editor.putBoolean("OpenVibrator", isOpenVibrator);
		editor.putBoolean("Mutely", isMutely);
		// commit writes synchronously, so the values are stored before MainTab starts.
		editor.commit();
	}

	/* 监听后退键，中断登录 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancels the running task with interruption. The default back handling then finishes
			// this activity without RESULT_LOGIN, so LoginActivity logs out.
			if (loginUcSyncTask != null) {
				loginUcSyncTask.cancel(true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 登录Uc
	 */
	private class LoginUcSyncTask extends AsyncTask<Void, Integer, UcReturnInfo> {
		@Override
		protected UcReturnInfo doInBackground(Void... arg0) {
			// Runs on the background thread. MainTab starts only when the login succeeded and the
			// task was not cancelled meanwhile.
			UcReturnInfo info = UcClient.getInstance()
					.login(LogingActivity.this);
			int retcode = info.getRetcode();
			if (retcode == UcRetCode.Success && !isCancelled()) {
				showMainUI();
			}

			return info;
		}

		@Override
		protected void onPostExecute(UcReturnInfo info) {
			// 返回值给LoginActivity的onActivityResult
			LogingActivity.this.intent.putExtra(LoginActivity.RETCODE,
					info.getRetcode());
			LogingActivity.this.intent.putExtra(LoginActivity.REASON,
					info.getReason());
			// onPostExecute is skipped for a cancelled task, so after a back press no RESULT_LOGIN
			// is set here.
			LogingActivity.this.setResult(LoginActivity.RESULT_LOGIN,
					LogingActivity.this.intent);
			LogingActivity.this.finish();
		}

		@Override
		protected void onProgressUpdate(Integer... resid) {
			LogingActivity.this.tv_Info.setText(resid[0]);
		}
	}
}
