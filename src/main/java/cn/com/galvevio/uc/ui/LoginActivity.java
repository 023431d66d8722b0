/*
 * Shows the login form, fills it from the "LOGIN_INFOS" preferences and hands the typed account
 * and option flags to LogingActivity, which runs the login and reports back. initData restores the
 * last saved ID, password and checkbox states. When auto-login was saved and the intent does not
 * ask to change account, it goes straight to the waiting screen. A username TextWatcher restores
 * the saved values while the typed text equals the saved ID and resets them otherwise.
 * onActivityResult reads RETCODE and REASON from the returned intent: success closes this screen,
 * and every other outcome logs the client out and usually shows a matching dialog.
 */
package cn.com.galvevio.uc.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.client.AvaterInfo;
import cn.com.galvevio.uc.client.UcAvaterManager;
import cn.com.galvevio.uc.client.UcClient;
import cn.com.galvevio.uc.ext.Nas;
import cn.com.galvevio.uc.util.UiUtils;

public class LoginActivity extends UcActivity {
	/**
	 * Extra keys and result code shared with LogingActivity, which puts RETCODE and REASON into
	 * its result intent and finishes with RESULT_LOGIN.
	 */
	public static final String REASON = "REASON";
	/**
	 * Differs from RESULT_OK (-1) and RESULT_CANCELED (0). onActivityResult treats every result
	 * code other than this one as "not logged in" and logs out.
	 */
	public static final int RESULT_LOGIN = -3;
	public static final String RETCODE = "RETCODE";
	private Button bt_Login;
	private CheckBox cb_AcceptGroupMsg;
	private CheckBox cb_AutoLogin;
	private CheckBox cb_Invisible;
	private CheckBox cb_Mutely;
	private CheckBox cb_OpenVibrator;
	/**
	 * Simple class name, used as the log tag.
	 */
	private String className = null;
	// 记住密码
	private CheckBox checkBox_Remember;
	// 无网络对话框
	private Dialog dialog_NoNetWork;
	// 登录密码
	private EditText et_Password;
	// 登录账号
	private EditText et_UserName;
	private ImageView iv_Avater;
	private ImageView iv_MenuPrompt;
	/**
	 * These flags, together with ucID and password, hold the values last saved to preferences, not
	 * the live checkbox states. The TextWatcher compares the typed ID against ucID and restores
	 * these values when it matches.
	 */
	private boolean isAcceptGroupMsg = false;
	// 自动登录
	private boolean isAutoLogin = false;
	// 隐身登录
	private boolean isInvisible = false;
	// 记住密码
	private boolean isRemember = false;
	private boolean isChangeAccount = false;
	private boolean isOpenVibrator = false;
	private boolean isMutely = false;
	/**
	 * Saved password. It is empty when nothing was saved or when remember was off at the last
	 * successful login, because LogingActivity then stores "".
	 */
	private String password;
	private String ucID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: init sets the content view before initView looks up views, and initIntent
		// must run before initData because initData reads isChangeAccount.
		super.onCreate(savedInstanceState);

		init();
		initIntent();

		initView();
		initData();
		initListener();
	}

	private void init() {
		className = this.getClass().getSimpleName();

		setContentView(R.layout.login);

		Nas.getJSonFromDB(this);
	}

	private void initIntent() {
		Intent intent = getIntent();
		// When true, initData skips auto-login even if it was saved, so the user can enter another
		// account.
		isChangeAccount = intent.getBooleanExtra("ChangeAccount", false);
	}

	private void initView() {
		iv_Avater = (ImageView) findViewById(R.id.imageView_User_Avater);
		et_UserName = (EditText) findViewById(R.id.editText_UserName);
		et_Password = (EditText) findViewById(R.id.editText_Password);
		bt_Login = (Button) findViewById(R.id.button_Login);
		checkBox_Remember = (CheckBox) findViewById(R.id.checkBox_RememberPw);
		cb_AutoLogin = (CheckBox) findViewById(R.id.checkBox_AutoLogin);
		cb_Invisible = (CheckBox) findViewById(R.id.checkBox_InvisiblyLogin);
		cb_AcceptGroupMsg = (CheckBox) findViewById(R.id.checkBox_AcceptGroupMsg);
		cb_OpenVibrator = (CheckBox) findViewById(R.id.checkBox_OpenShock);
		cb_Mutely = (CheckBox) findViewById(R.id.checkBox_MutelyLogin);

		iv_MenuPrompt = (ImageView) findViewById(R.id.imageView_LoginMenu);
	}

	private void initData() {
		SharedPreferences settings = getSharedPreferences("LOGIN_INFOS",
				MODE_PRIVATE);
		// Defaults when nothing was saved: empty ID and password, and every flag false except
		// AcceptGroupMsg, which defaults to true.
		ucID = settings.getString("ID", "");
		password = settings.getString("PASSWORD", "");
		isRemember = settings.getBoolean("REMEMBER", false);
		isAutoLogin = settings.getBoolean("AutoLogin", false);
		isInvisible = settings.getBoolean("Invisible", false);
		isAcceptGroupMsg = settings.getBoolean("AcceptGroupMsg", true);
		isOpenVibrator = settings.getBoolean("OpenVibrator", false);
		isMutely = settings.getBoolean("Mutely", false);
		// With no saved ID the checkboxes keep their layout states. The password and auto-login
		// box are restored only when remember was saved.
		if (!ucID.equals("")) {
			// initListener runs after initData, so this setText does not yet trigger the username
			// TextWatcher.
			et_UserName.setText(ucID);
			if (isRemember) {
				et_Password.setText(password);
				checkBox_Remember.setChecked(true);
				cb_AutoLogin.setChecked(isAutoLogin);
			}
			cb_Invisible.setChecked(isInvisible);
			cb_AcceptGroupMsg.setChecked(isAcceptGroupMsg);
			cb_OpenVibrator.setChecked(isOpenVibrator);
			cb_Mutely.setChecked(isMutely);
		}
		// Called even when no ID was saved.
		setAvater(ucID);
		// Auto-login sends the saved password together with the checkbox states just set, because
		// showLogingUI reads the checkboxes rather than the saved fields.
		if (!isChangeAccount && isAutoLogin) {
			showLogingUI(ucID, password);
		}
	}

	private void setAvater(String uid) {
		// The avatar URL is stored in the same preferences, keyed by the user ID itself; the
		// default is "" when absent.
		String avaterURL = getSharedPreferences("LOGIN_INFOS", MODE_PRIVATE)
				.getString(uid, "");
		AvaterInfo avaterInfo = UcAvaterManager.getInstance()
				.getBitmapOfRosterAvater(this, avaterURL);
		// When no avatar info comes back, the image view keeps whatever it showed before.
		if (avaterInfo != null) {
			iv_Avater.setImageBitmap(avaterInfo.bm_Online);
		}
	}

	private void initListener() {
		findViewById(R.id.ScrollView_Login).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent me) {
						int id = v.getId();
						if (id != R.id.editText_UserName
								&& id != R.id.editText_Password) {
							// Hides the soft keyboard unless the touched view is one of the two
							// edit fields.
							UiUtils.hideInputMethod(getApplication(), v);
						}
						// Passes the event on to the view's own handler, so scrolling and other
						// touch handling still happen.
						return v.onTouchEvent(me);
					}
				});
		// 登录菜单
		iv_MenuPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openOptionsMenu();
			}
		});
		// 登录
		View.OnClickListener listener_Login = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ID is trimmed but the password is taken exactly as typed, so spaces in a
				// password are kept.
				String ucID_ET = et_UserName.getText().toString().trim();
				String password_ET = et_Password.getText().toString();
				// All three empty-field cases show the same toast. Login proceeds only when both
				// fields are non-empty, e.g. ID "abc" with an empty password gives the toast.
				if (ucID_ET.equals("") && !password_ET.equals("")) {
					showInputError(R.string.info_ID_Pw_null);
				} else if (!ucID_ET.equals("") && password_ET.equals("")) {
					showInputError(R.string.info_ID_Pw_null);
				} else if (ucID_ET.equals("") && password_ET.equals("")) {
					showInputError(R.string.info_ID_Pw_null);
				} else {
					showLogingUI(ucID_ET, password_ET);
				}
			}
		};
		bt_Login.setOnClickListener(listener_Login);

		TextWatcher textWatcher = new TextWatcher() {
			// Tracks whether the placeholder avatar is already showing, so it is set once rather
			// than on every keystroke while the text differs from the saved ID.
			boolean isDefaultAvater = false;

			public void afterTextChanged(Editable s) {
				String s1 = s.toString();
				// Exact, case-sensitive match. With "user1" saved, typing "user1" restores the
				// saved password and flags, while "user12" clears them.
				if (s1.equals(ucID)) {
					et_Password.setText(password);
					// The checkbox listeners below stay active here. Restoring remember=false
					// unchecks auto-login, and the next line then sets auto-login from the saved
					// value.
					checkBox_Remember.setChecked(isRemember);
					cb_AutoLogin.setChecked(isAutoLogin);

					cb_Invisible.setChecked(isInvisible);
					cb_OpenVibrator.setChecked(isOpenVibrator);
					cb_AcceptGroupMsg.setChecked(isAcceptGroupMsg);
					cb_Mutely.setChecked(isMutely);
					setAvater(ucID);
					isDefaultAvater = false;
				} else {
					et_Password.setText("");
					checkBox_Remember.setChecked(false);
					cb_AutoLogin.setChecked(false);
					cb_Invisible.setChecked(false);
					cb_OpenVibrator.setChecked(false);
					// Group messages reset to on, matching the preference default in initData.
					cb_AcceptGroupMsg.setChecked(true);
					cb_Mutely.setChecked(false);

					if (!isDefaultAvater) {
						iv_Avater
								.setImageResource(R.drawable.uc_avatar_online);
						isDefaultAvater = true;
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		};
		et_UserName.addTextChangedListener(textWatcher);
		// 记住密码复选框
		CompoundButton.OnCheckedChangeListener remember_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking remember also clears auto-login. Together with the auto-login
				// listener, auto-login is never left checked without remember.
				if (!isChecked) {
					cb_AutoLogin.setChecked(false);
				}
			}
		};
		checkBox_Remember.setOnCheckedChangeListener(remember_OnCheckedChangeListener);

		// 自动登录复选框
		CompoundButton.OnCheckedChangeListener autoLogin_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking auto-login forces remember on, e.g. ticking auto-login alone ticks both
				// boxes.
				if (isChecked) {
					checkBox_Remember.setChecked(true);
				}
			}
		};
		cb_AutoLogin.setOnCheckedChangeListener(autoLogin_OnCheckedChangeListener);
	}

	/**
	 * Sends the live checkbox states along with the given ID and password. The bundle keys match
	 * those LogingActivity reads and later writes back to preferences.
	 */
	private void showLogingUI(String id, String psw) {
		Intent it = new Intent();
		it.setClass(this, LogingActivity.class);

		Bundle b = new Bundle();
		b.putString("ID", id);
		b.putString("PASSWORD", psw);
		b.putBoolean("REMEMBER", checkBox_Remember.isChecked());
		b.putBoolean("AutoLogin", cb_AutoLogin.isChecked());
		b.putBoolean("Invisible", cb_Invisible.isChecked());
		b.putBoolean("AcceptGroupMsg", cb_AcceptGroupMsg.isChecked());
		b.putBoolean("OpenVibrator", cb_OpenVibrator.isChecked());
		b.putBoolean("Mutely", cb_Mutely.isChecked());
		it.putExtras(b);

		// Request code 0 is also used for the wireless settings screen, so onActivityResult
		// decides only by result code.
		this.startActivityForResult(it, 0);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UiUtils.log(className, "Receive resultCode = " + resultCode);
		// Any other result, such as a back press in LogingActivity or a return from wireless
		// settings, just logs the client out with no message.
		if (resultCode == RESULT_LOGIN) {
			// 1、检查登录结果
			processLoginResult(data);
		} else {
			UcClient.getInstance().logout(this, false);
		}
	}

	private void processLoginResult(Intent data) {
		// A missing RETCODE defaults to Success, so a result intent without that extra closes this
		// screen.
		int ret = data.getIntExtra(RETCODE, UcRetCode.Success);
		String reason = data.getStringExtra(REASON);

		// On success, LogingActivity has already saved the login info and started MainTab, so this
		// screen only finishes.
		if (ret == UcRetCode.Success) {
			finish();
		} else {
			// Logs out for every failure code before showing its dialog.
			UcClient.getInstance().logout(this, false);
			if (ret == UcRetCode.Failed) {
				UiUtils.log(className, "Login-Failed");
				UiUtils.get_OK_Dialog(this, R.string.ret_loginFailed,
						R.string.info_LoginServerFailed).show();
			} else if (ret == UcRetCode.NoNetWork) {
				UiUtils.log(className, "Login-NoNetWork");
				showNoNetWorkDialog();
			} else if (ret == UcRetCode.NetError) {
				UiUtils.log(className, "Login-NetError");
				UiUtils.get_OK_Dialog(this, R.string.ret_loginFailed,
						R.string.ret_netError).show();
			} else if (ret == UcRetCode.UserNameOrPasswordError) {
				UiUtils.log(className, "Login-UserNameOrPasswordError");
				UiUtils.get_OK_Dialog(this, R.string.ret_loginFailed,
						R.string.ret_id_or_password_error).show();
			} else if (ret == UcRetCode.AreadyLoginService) {
				UiUtils.log(className, "Login-AreadyLoginService");
				UiUtils.get_OK_Dialog(this, R.string.ret_loginFailed,
						R.string.ret_AlreadyLogin).show();
			} else {
				// Codes not listed above show the reason text carried back in the result.
				UiUtils.get_OK_Dialog(this, R.string.ret_loginFailed, reason)
						.show();
			}
		}
	}

	private void showNoNetWorkDialog() {
		// The dialog is built once and reused; later calls only show it again.
		if (dialog_NoNetWork == null) {
			dialog_NoNetWork = new Dialog(this, R.style.Theme_CustomDialog);
			dialog_NoNetWork.setContentView(R.layout.custom_dialog_text);
			dialog_NoNetWork.setCancelable(true);

			TextView tv_Title = (TextView) dialog_NoNetWork
					.findViewById(R.id.textView_TextCustomDialogTitle);
			TextView tv_Message = (TextView) dialog_NoNetWork
					.findViewById(R.id.textView_TextCustomDialogMessage);

			Button bt_Ok = (Button) dialog_NoNetWork
					.findViewById(R.id.bt_ok_TextCustomDialog);
			Button bt_Cancel = (Button) dialog_NoNetWork
					.findViewById(R.id.bt_cancel_TextCustomDialog);

			tv_Title.setText(R.string.netSetting);
			tv_Message.setText(R.string.ret_NoNetWork);
			bt_Ok.setText(R.string.netSetting);
			View.OnClickListener okListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses the dialog first, then opens the wireless settings screen.
					dialog_NoNetWork.dismiss();
					showNetSettingUI();
				}
			};
			bt_Ok.setOnClickListener(okListener);
			bt_Cancel
					.setOnClickListener(UiUtils
							.getCancelListener(dialog_NoNetWork));
		}
		dialog_NoNetWork.show();
	}

	private void showInputError(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 主菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Listed items are handled. Other leaf items only toast their title and still count as
		// handled. Items with a submenu return false so the framework opens the submenu.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.login_NetSetting:
			showNetSettingUI();
			break;
		case R.id.login_Register:
			showRegisterUI();
			break;
		case R.id.login_About:
			showAboutUI();
			break;
		case R.id.login_Exit:
			exitUC();
			break;
		default:
			if (!item.hasSubMenu()) {
				Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT)
						.show();
			} else {
				handled = false;
			}
			break;
		}
		return handled;
	}

	private void showNetSettingUI() {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// Started for result with request code 0; its return reaches onActivityResult's logout
		// branch.
		this.startActivityForResult(intent, 0);
	}

	private void showRegisterUI() {
		String url = "http://im.messenger.example/reg_uc.php";
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// Opens the browser in its own task.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}

	private void showAboutUI() {
		Intent it = new Intent();
		it.setClass(this, AboutActivity.class);
		this.startActivity(it);
	}

	private void exitUC() {
		UiUtils.exitUC(this);
	}
}
