/*
 * Lets the user bind or unbind one third-party IM account, of type weibo, msn or gtalk, chosen by
 * the launching intent's "type" extra. onCreate builds the views, reads the type, and fills both
 * fields from ThirdImManager's stored record for that type. It then shows only UnBind when a
 * stored account name exists, or only Bind when none does. Each button starts a background task:
 * the bind task checks the two fields and calls bindIM, and the unbind task logs out and then
 * unbinds. Any tasks still held are cancelled when the activity is destroyed.
 */
package cn.com.galvevio.uc.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.ext.ThirdImManager;
import cn.com.galvevio.uc.ext.ThirdImManager.Type;
import cn.com.galvevio.uc.util.UcUtils;
import cn.com.galvevio.uc.util.UiUtils;

public class BindActivity extends UcActivity {
	private ImageView iv_Logo = null;
	private TextView tv_Notice = null;
	private EditText et_Account = null;
	private EditText et_Password = null;
	private Button bt_Bind = null;
	private Button bt_UnBind = null;

	/**
	 * Stays weibo when the intent's "type" extra is absent or matches none of the three enum
	 * names.
	 */
	private Type type = Type.weibo;
	private String username = null;
	private String password = null;

	private BindAsyncTask bindAsyncTask = null;
	private UnBindAsyncTask unBindAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		// Must run after initView and before changeView, because changeView reads type to pick the
		// logo, the notice and the stored account.
		getTypeFromIntent();
		changeView();
		setOnClickListener();
	}

	private void initView() {
		setContentView(R.layout.bind_im);
		LinearLayout ll_Customer = (LinearLayout) findViewById(R.id.LinearLayout_Title);
		ll_Customer.addView(LayoutInflater.from(this).inflate(R.layout.title_without_icon, null));
		TextView tv = (TextView) findViewById(R.id.textView_Title);
		tv.setText(R.string.bind_im);

		iv_Logo = (ImageView) findViewById(R.id.imageView_BindDialog_logo);
		tv_Notice = (TextView) findViewById(R.id.textView_BindDialog_Notice);
		et_Account = (EditText) findViewById(R.id.editText_BindIM_Account);
		et_Password = (EditText) findViewById(R.id.editText_BindIM_Password);
		bt_Bind = (Button) findViewById(R.id.bt_BindIM_Bind);
		bt_UnBind = (Button) findViewById(R.id.bt_BindIM_UnBind);
	}

	private void getTypeFromIntent() {
		Bundle b = getIntent().getExtras();
		String data = b.getString("type");
		if (data != null) {
			// Compares the extra with each constant's toString; an unmatched string leaves the
			// current type unchanged.
			if (data.equals(Type.weibo.toString())) {
				type = Type.weibo;
			} else if (data.equals(Type.msn.toString())) {
				type = Type.msn;
			} else if (data.equals(Type.gtalk.toString())) {
				type = Type.gtalk;
			}
		}
	}

	private void changeView() {
		// Weibo keeps the layout's default logo and notice; only msn and gtalk replace them.
		if (type.equals(Type.msn)) {
			iv_Logo.setBackgroundResource(R.drawable.im_msn);
			tv_Notice.setText(R.string.bind_msn_notice);
		} else if (type.equals(Type.gtalk)) {
			iv_Logo.setBackgroundResource(R.drawable.im_gtalk);
			tv_Notice.setText(R.string.bind_gtalk_notice);
		}

		// A non-null stored account name counts as already bound and decides below which of the
		// two buttons stays visible.
		username = ThirdImManager.getInstance().getThirdIM(type).getSinaPass();
		password = ThirdImManager.getInstance().getThirdIM(type).getPassword();
		et_Account.setText(username);
		et_Password.setText(password);

		if (username != null) {
			bt_Bind.setVisibility(View.GONE);
		} else {
			bt_UnBind.setVisibility(View.GONE);
		}
	}

	private void setOnClickListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.bt_BindIM_Bind) {
					doBind();
				} else if (id == R.id.bt_BindIM_UnBind) {
					doUnBind();
				}
			}
		};

		bt_Bind.setOnClickListener(listener);
		bt_UnBind.setOnClickListener(listener);
	}

	private void doBind() {
		// Starts a new task only when none exists or the previous one has finished, so taps while
		// one is pending or running are ignored.
		if (bindAsyncTask == null || bindAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			bindAsyncTask = new BindAsyncTask();
			bindAsyncTask.execute((Void) null);
		}
	}

	private void doUnBind() {
		// Same rule as doBind: a second tap while an unbind is pending or running does nothing.
		if (unBindAsyncTask == null || unBindAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			unBindAsyncTask = new UnBindAsyncTask();
			unBindAsyncTask.execute((Void) null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels whichever tasks exist; cancel(true) may interrupt a doInBackground that is still
		// running.
		if (bindAsyncTask != null) {
			bindAsyncTask.cancel(true);
		}
		if (unBindAsyncTask != null) {
			unBindAsyncTask.cancel(true);
		}
	}

	private class BindAsyncTask extends AsyncTask<Void, Integer, Integer> {
		String account = null;
		String password = null;

		/**
		 * Gives each known return code its own toast, skipped if the task was cancelled; only
		 * Success closes the screen, and any other code shows nothing.
		 */
		protected void onPostExecute(Integer ret) {
			if (ret == UcRetCode.Success) {
				if (!isCancelled()) {
					UiUtils.ucToast(BindActivity.this, R.string.bind_success);
					finish();
				}
			} else if (ret == UcRetCode.Failed) {
				if (!isCancelled()) {
					UiUtils.ucToast(BindActivity.this, R.string.bind_failed);
				}
			} else if (ret == UcRetCode.ParamIsNull) {
				if (!isCancelled()) {
					UiUtils.ucToast(BindActivity.this, R.string.info_ID_Pw_null);
				}
			}
		}

		protected Integer doInBackground(Void... params) {
			Integer ret = null;
			account = et_Account.getText().toString();
			password = et_Password.getText().toString();

			// Empty fields give ParamIsNull without calling ThirdImManager at all.
			if (account == null || password == null || account.equals("") || password.equals("")) {
				ret = UcRetCode.ParamIsNull;
			} else {
				// For weibo, the typed account is converted with getWeiboIDFromSinaPass before it
				// is passed to bindIM.
				if (type.equals(Type.weibo)) {
					account = UcUtils.getWeiboIDFromSinaPass(account);
				}
				ret = ThirdImManager.getInstance().bindIM(BindActivity.this, account, password, type);
			}

			return ret;
		}
	}

	private class UnBindAsyncTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Closes the screen whatever code comes back, so a failed logout or unbind shows no
		 * message.
		 */
		protected void onPostExecute(Integer ret) {
			finish();
		}

		protected Integer doInBackground(Void... params) {
			// Unbinds only when logOutIM returns Success; otherwise the logout code is returned
			// unchanged.
			int ret = ThirdImManager.getInstance().logOutIM(BindActivity.this, type);
			if (ret == UcRetCode.Success) {
				ret = ThirdImManager.getInstance().unBindIM(BindActivity.this, type);
			}
			return ret;
		}
	}
}
