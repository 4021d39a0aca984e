/*
 * Hosts a full-screen sign-in screen that swaps a login form and a registration form inside one
 * content container, both checked locally against shared patterns before any network call. Each
 * form starts an AsyncTask whose background step runs the matching request through
 * NetworkExecutor, while the activity-owned spinner dialog is shown before the request and
 * dismissed after it. On a zero result both flows mark the application as logged in, start report
 * and sync services, and finish the activity with RESULT_OK; any other result is shown as an error
 * line on the form. The fragments reach the activity through its private switch methods and its
 * dialog field.
 */
package com.galnovia.yunzhai.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiUserLogin;
import com.galnovia.yunzhai.networkapi.ApiUserRegister;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.service.GalnoviaReportService;
import com.galnovia.yunzhai.service.GalnoviaSyncService;
import com.galnovia.yunzhai.util.L;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserLoginActivity extends FragmentActivity {
	// 名称格式判断
	private static final String DS_USER_NAME_RULE = "^[A-Za-z0-9._\\-\\u4e00-\\u9fa5]{6,16}$";
	// 密码格式判断
	private static final String DS_USER_PWD_RULE = "^[A-Za-z0-9.~!@#$%^&*()+=_-]{6,16}$";
	// 手机号码格式判断
	private static final String DS_USER_MOBILE_RULE = "^0?(13|15|18)[0-9]{9}$";
	// Email 格式判断
	private static final String DS_USER_EMAIL_RULE = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";

	/**
	 * Shared by both fragments' tasks: each task shows it in onPreExecute and dismisses it in
	 * onPostExecute. Tasks start only from clicks, after onCreate has built it.
	 */
	private ProgressDialog mpDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after the content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_login);

		((TextView) findViewById(R.id.title_name)).setText(R.string.app_name);
		// Only on a fresh start: after recreation the FragmentManager restores whichever form was
		// showing, and adding another would put a second fragment in the same container.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			UserLoginFragment fragment = new UserLoginFragment();
			ft.add(R.id.content, fragment);
			ft.commit();
		}

		// Light-themed spinner; cancelable means Back hides it, but the running task keeps going
		// and still reaches onPostExecute.
		mpDialog = new ProgressDialog(new ContextThemeWrapper(this,
				android.R.style.Theme_Light));
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setCancelable(true);
	}

	/**
	 * Swaps the login form for a new registration form and retitles the screen; replace keeps one
	 * fragment in the container, and with no back-stack entry the Back key leaves the activity
	 * rather than returning to login.
	 */
	private void goRegisteFragment() {
		((TextView) findViewById(R.id.title_name))
				.setText(R.string.title_register);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		UserRegisterFragment fragment = new UserRegisterFragment();
		ft.replace(R.id.content, fragment);
		ft.commit();
	}

	/**
	 * Called from the registration form's link: shows a new login form under the login title,
	 * prefilled only with any suggested user name.
	 */
	private void goLoginFragment() {
		((TextView) findViewById(R.id.title_name)).setText(R.string.login);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		UserLoginFragment fragment = new UserLoginFragment();
		ft.replace(R.id.content, fragment);
		ft.commit();
	}

	// 用户登录
	public static class UserLoginFragment extends Fragment {
		private View mContentView;
		private ContentResolver mResolver;
		private EditText mUserName = null;
		private EditText mPasswd = null;
		private TextView mLoginTip = null;
		private TextView mGoRegister = null;

		/**
		 * One listener serves both the login button and the register link, telling them apart by
		 * view id.
		 */
		private View.OnClickListener mLoginListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_login:
					// Checks run in order: empty name, empty password, then both patterns; the
					// first failure shows its tip and breaks out of the switch, so no task starts.
					// For example name "user01" with password "abc" passes the empty checks but
					// fails the 6 to 16 character password rule.
					String lastUserName = mUserName.getText().toString();
					String lastPassword = mPasswd.getText().toString();
					if (lastUserName.equals("")) {
						mLoginTip.setText("请输入用户名");
						mLoginTip.setVisibility(View.VISIBLE);
						break;
					} else if (lastPassword.equals("")) {
						mLoginTip.setText("请输入密码");
						mLoginTip.setVisibility(View.VISIBLE);
						break;
					} else {
						if (checkInput(DS_USER_NAME_RULE, lastUserName)
								&& checkInput(DS_USER_PWD_RULE, lastPassword)) {

						} else {
							mLoginTip.setText("用户名或密码输入不符要求，请重新输入.");
							mLoginTip.setVisibility(View.VISIBLE);
							break;
						}
					}

					// Reached only when every check passed; name and password are passed in that
					// order, matching params[0] and params[1] in doInBackground.
					new LoginTask()
							.execute(mUserName.getText().toString(),
									mPasswd.getText().toString());
					break;

				case R.id.tv_go_register:
					// 跳转注册页面
					((UserLoginActivity) getActivity()).goRegisteFragment();
					break;

				default:
					break;
				}
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Kept for the login task, which hands it to NetworkExecutor on the background thread.
			mResolver = getActivity().getContentResolver();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			L.d(this, "onCreateView");
			// Inflated without a parent; the fragment manager attaches the returned view to the
			// container itself.
			mContentView = inflater.inflate(R.layout.fragment_user_login, null);
			Button button = (Button) mContentView.findViewById(R.id.btn_login);
			button.setOnClickListener(mLoginListener);
			mUserName = (EditText) mContentView.findViewById(R.id.et_username);
			mPasswd = (EditText) mContentView.findViewById(R.id.et_password);
			mLoginTip = (TextView) mContentView
					.findViewById(R.id.tv_login_tip);
			mGoRegister = (TextView) mContentView
					.findViewById(R.id.tv_go_register);
			mGoRegister.setOnClickListener(mLoginListener);

			// Prefills the name from the default preferences key suggest_user_name; the empty
			// default leaves the field blank.
			String user_name = PreferenceManager.getDefaultSharedPreferences(
					YunzhaiProApplication.getInstance()
							.getApplicationContext()).getString(
					"suggest_user_name", "");

			if (user_name != null && !user_name.equals("")) {
				mUserName.setText(user_name);
			}
			return mContentView;
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		/**
		 * Runs one login request: onPreExecute and onPostExecute on the UI thread, doInBackground
		 * off it. The request object is kept in a field so the result handler can read the
		 * server's flags and error message after the call.
		 */
		private class LoginTask extends AsyncTask<String, Integer, Integer> {
			private ApiUserLogin apiUserLogin = null;
			// The screen the login was started on.
			private final UserLoginActivity activity = (UserLoginActivity) getActivity();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				activity.mpDialog.setMessage("正在登录...");
				activity.mpDialog.show();
			}

			@Override
			protected Integer doInBackground(String... params) {
				// A new executor per request, built from the activity and the resolver taken in
				// onCreate.
				NetworkExecutor executor = NetworkExecutor.newInstance(
						activity, mResolver);
				apiUserLogin = new ApiUserLogin(params[0], params[1]);
				// The returned integer becomes the task result; onPostExecute treats 0 as success.
				return executor.execute(apiUserLogin);
			}

			@Override
			protected void onPostExecute(Integer result) {

				// Checked first because the cancelable dialog may already have been closed with
				// Back.
				if (activity.mpDialog.isShowing())
					activity.mpDialog.dismiss();

				if (result == 0) {
					YunzhaiProApplication
							.getInstance()
							.setLogin(
									YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN);
					// After the online state is set, the current uid is loaded and then the user
					// info saved, before any service starts.
					ApiContract.ClientContractInfo.loadCurrentUid();
					ApiContract.ClientContractInfo.saveUserInfo();

					// Each server flag equal to 1 starts the report service with its own report
					// type; both may fire, giving two separate start requests.
					if (apiUserLogin.resp_resyncterm == 1) {
						Intent reportIntent = new Intent(activity,
								GalnoviaReportService.class);
						reportIntent.putExtra(
								GalnoviaReportService.EXTRA_REPORT_TYPE,
								GalnoviaReportService.REPORT_TYPE_TERM_INFO_NOTIFY);
						activity.startService(reportIntent);
					}

					if (apiUserLogin.resp_resyncapp == 1) {
						Intent reportIntent = new Intent(activity,
								GalnoviaReportService.class);
						reportIntent.putExtra(
								GalnoviaReportService.EXTRA_REPORT_TYPE,
								GalnoviaReportService.REPORT_TYPE_TERM_APP_NOTIFY);
						activity.startService(reportIntent);
					}

					// The sync service starts on every success, whatever the flags; setResult then
					// finish hands RESULT_OK back to the caller.
					activity.startService(new Intent(activity,
							GalnoviaSyncService.class));
					activity.setResult(RESULT_OK);
					activity.finish();
				} else {
					String s;
					// Prefers the server's own message; only when it is null does the tip fall
					// back to the generic description for the result code.
					if (apiUserLogin.getErrorMessage() != null) {
						s = apiUserLogin.getErrorMessage();
					} else {
						s = ApiContract.getErrorDescription(result);
					}
					mLoginTip.setText("登录出错(" + s + ")");
					mLoginTip.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Registration form: the login form's fields plus a confirmation field, with the same
	 * validate-then-task flow.
	 */
	public static class UserRegisterFragment extends Fragment {
		private View mContentView;
		private ContentResolver mResolver;
		private EditText mUserName = null;
		private EditText mPasswd = null;
		private EditText mPasswdVerify = null;
		private TextView mRegisterTip = null;
		private TextView mGoLogin = null;

		/**
		 * Shared by the register button, the tip text and the back-to-login link; only the button
		 * and link ids have cases, so a tap on the tip falls to default and does nothing.
		 */
		private View.OnClickListener mRegisterListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_register:
					String strUserName = mUserName.getText().toString();
					String strPassword = mPasswd.getText().toString();
					String strPasswordVerify = mPasswdVerify.getText()
							.toString();
					// Order: empty name, empty password, empty confirmation, mismatch, then
					// patterns. The mismatch test is exact, so "secret12" against "secret12 "
					// fails it; once both copies match, only the first password is checked against
					// the pattern.
					if (strUserName.equals("")) {
						mRegisterTip.setText("请输入用户名");
						mRegisterTip.setVisibility(View.VISIBLE);
						break;
					} else if (strPassword.equals("")) {
						mRegisterTip.setText("请输入密码");
						mRegisterTip.setVisibility(View.VISIBLE);
						break;
					} else if (strPasswordVerify.equals("")) {
						mRegisterTip.setText("请确认密码");
						mRegisterTip.setVisibility(View.VISIBLE);
						break;
					} else if (!strPasswordVerify.equals(strPassword)) {
						mRegisterTip.setText("两次输入的密码不一致，请重新输入");
						mRegisterTip.setVisibility(View.VISIBLE);
						break;
					} else {
						if (checkInput(DS_USER_NAME_RULE, strUserName)
								&& checkInput(DS_USER_PWD_RULE, strPassword)) {

						} else {
							mRegisterTip.setText("用户名或密码输入不符要求，请重新输入.");
							mRegisterTip.setVisibility(View.VISIBLE);
							break;
						}
					}

					// Only the name and the first password are sent; the confirmation serves the
					// local check alone.
					new RegisterTask()
							.execute(mUserName.getText().toString(),
									mPasswd.getText().toString());
					break;

				case R.id.tv_go_login:
					// 跳转登录页面
					((UserLoginActivity) getActivity()).goLoginFragment();
					break;

				default:
					break;
				}

			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mResolver = getActivity().getContentResolver();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			L.d(this, "onCreateView");
			mContentView = inflater.inflate(R.layout.fragment_user_register,
					null);
			Button button = (Button) mContentView
					.findViewById(R.id.btn_register);
			button.setOnClickListener(mRegisterListener);
			mUserName = (EditText) mContentView.findViewById(R.id.et_username);
			mPasswd = (EditText) mContentView.findViewById(R.id.et_password);
			mPasswdVerify = (EditText) mContentView
					.findViewById(R.id.et_password_verify);
			mRegisterTip = (TextView) mContentView
					.findViewById(R.id.tv_register_tip);
			mRegisterTip.setOnClickListener(mRegisterListener);

			mGoLogin = (TextView) mContentView.findViewById(R.id.tv_go_login);
			mGoLogin.setOnClickListener(mRegisterListener);

			return mContentView;
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		/**
		 * Same flow as LoginTask but with the registration request; its error path uses only the
		 * code-based description.
		 */
		private class RegisterTask extends AsyncTask<String, Integer, Integer> {
			private ApiUserRegister apiUserRegister = null;
			// The screen the registration was started on.
			private final UserLoginActivity activity = (UserLoginActivity) getActivity();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				activity.mpDialog.setMessage("正在注册...");
				activity.mpDialog.show();
			}

			@Override
			protected Integer doInBackground(String... params) {
				NetworkExecutor executor = NetworkExecutor.newInstance(
						activity, mResolver);
				apiUserRegister = new ApiUserRegister(params[0], params[1]);
				return executor.execute(apiUserRegister);
			}

			@Override
			protected void onPostExecute(Integer result) {

				if (activity.mpDialog.isShowing())
					activity.mpDialog.dismiss();

				// On success the shown path sets only the login state before the same report and
				// sync steps that login uses.
				if (result == 0) {
					YunzhaiProApplication
							.getInstance()
							.setLogin(
									YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN);

					if (apiUserRegister.resp_resyncterm == 1) {
						Intent reportIntent = new Intent(activity,
								GalnoviaReportService.class);
						reportIntent.putExtra(
								GalnoviaReportService.EXTRA_REPORT_TYPE,
								GalnoviaReportService.REPORT_TYPE_TERM_INFO_NOTIFY);
						activity.startService(reportIntent);
					}

					if (apiUserRegister.resp_resyncapp == 1) {
						Intent reportIntent = new Intent(activity,
								GalnoviaReportService.class);
						reportIntent.putExtra(
								GalnoviaReportService.EXTRA_REPORT_TYPE,
								GalnoviaReportService.REPORT_TYPE_TERM_APP_NOTIFY);
						activity.startService(reportIntent);
					}

					activity.startService(new Intent(activity,
							GalnoviaSyncService.class));
					// RESULT_OK and finish, as after a login, so the caller sees a signed-in user
					// either way.
					activity.setResult(RESULT_OK);
					activity.finish();
				} else {
					mRegisterTip.setText("注册出错("
							+ ApiContract.getErrorDescription(result) + ")");
					mRegisterTip.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	// 检查输入是否符合给定格式
	private static boolean checkInput(String preg, String strInput) {
		// Compiles the pattern on each call; matches() needs the whole input to fit, so "user01"
		// (6 characters) passes the name rule while "user1" (5) fails its 6 to 16 bound.
		Pattern p = Pattern.compile(preg);
		Matcher m = p.matcher(strInput);
		return m.matches();
	}
}
