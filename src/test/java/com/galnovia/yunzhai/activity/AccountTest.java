/*
 * Drives UserLoginActivity under Robolectric, against the CloudServer that TestSupport starts,
 * through form checks, login, registration and the ACCESS_DENIED broadcast that signs in again
 * with the saved account. submit fills fields by position and clicks a button, tip reads whichever
 * tip view the current page has, and startedServices drains the application's queue of started
 * services into comparable strings. Tests that use the server start it inside try and stop it in
 * finally, which also sets the login state back to no account, so each test starts signed out.
 */
package com.galnovia.yunzhai.activity;

import static com.galnovia.yunzhai.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.service.GalnoviaReportService;
import com.galnovia.yunzhai.service.GalnoviaSyncService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import yunzhaistub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Broadcast straight to the application; accessDeniedLogsInAgainWithSavedAccount checks how
	 * the app reacts to it for each saved-account case.
	 */
	private static final String ACCESS_DENIED = "com.galnovia.yunzhai.action.ACCESS_DENIED";

	/** Fills the shown form (the verify field only on the registration page) and presses its button. */
	private static String submit(UserLoginActivity a, int button, String... fields) {
		// Fields map to these ids by position, so a call with two fields never looks up the third
		// id, which the login page may lack.
		int[] ids = { R.id.et_username, R.id.et_password, R.id.et_password_verify };
		for (int i = 0; i < fields.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(fields[i]);
		}
		// The click runs the input checks on the spot, so a tip read right after it shows input
		// errors; server replies arrive later and need await.
		a.findViewById(button).performClick();
		return tip(a);
	}

	private static String tip(UserLoginActivity a) {
		TextView tip = (TextView) a.findViewById(R.id.tv_login_tip);
		// The login page has tv_login_tip and the registration page tv_register_tip; when the
		// first lookup returns null, the second is used.
		tip = tip != null ? tip : (TextView) a.findViewById(R.id.tv_register_tip);
		// A hidden tip reads as empty, so text left over from an earlier error is not taken for
		// the current message.
		return tip.getVisibility() == TextView.VISIBLE ? tip.getText().toString() : "";
	}

	private static UserLoginActivity registerPage() {
		UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		a.findViewById(R.id.tv_go_register).performClick();
		// The page switch is posted, so the title is checked only after the main looper has run
		// pending messages.
		ShadowLooper.idleMainLooper();
		assertEquals("注册", ((TextView) a.findViewById(R.id.title_name)).getText().toString());
		return a;
	}

	/** Services started so far, as component class name plus report type. */
	private static List<String> startedServices(YunzhaiProApplication app) {
		List<String> started = new ArrayList<String>();
		// getNextStartedService removes each intent it returns and gives null once the queue is
		// empty, so a second call sees only services started since the first.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			// A missing report type reads as 0, so the sync service shows as its class name
			// followed by 0.
			started.add(i.getComponent().getClassName() + i.getIntExtra("com.galnovia.yunzhai.extra.REPORT_TYPE", 0));
		}
		return started;
	}

	@Test
	public void inputRulesStopBadFormsBeforeTheServer() {
		// No server runs in this test, so every expected message has to come from the client's own
		// checks before any request.
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		assertEquals("请输入用户名", submit(login, R.id.btn_login, "", "editor-pass"));
		assertEquals("请输入密码", submit(login, R.id.btn_login, "editor", ""));
		assertEquals("用户名或密码输入不符要求，请重新输入.", submit(login, R.id.btn_login, "ed", "editor-pass"));
		assertEquals("用户名或密码输入不符要求，请重新输入.", submit(login, R.id.btn_login, "editor", "pass word"));

		UserLoginActivity reg = registerPage();
		assertEquals("请输入用户名", submit(reg, R.id.btn_register, "", "secret-1", "secret-1"));
		assertEquals("请输入密码", submit(reg, R.id.btn_register, "newreader", "", "secret-1"));
		assertEquals("请确认密码", submit(reg, R.id.btn_register, "newreader", "secret-1", ""));
		assertEquals("两次输入的密码不一致，请重新输入", submit(reg, R.id.btn_register, "newreader", "secret-1", "secret-2"));
		assertEquals("用户名或密码输入不符要求，请重新输入.", submit(reg, R.id.btn_register, "new reader", "secret-1", "secret-1"));
		assertEquals("用户名或密码输入不符要求，请重新输入.", submit(reg, R.id.btn_register, "newreader", "short", "short"));
		// A rejected form leaves both pages open.
		assertFalse(login.isFinishing() || reg.isFinishing());
	}

	@Test
	public void loginSavesAccountAndReturnsOk() throws Exception {
		CloudServer server = TestSupport.startServer();
		try {
			YunzhaiProApplication app = YunzhaiProApplication.getInstance();
			// turned before use: the form comes back and works
			UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().recreate().get();
			// This password reaches the server; its refusal comes back from background work, hence
			// the await before reading the tip.
			submit(a, R.id.btn_login, "editor", "wrong-pass");
			await(() -> tip(a).startsWith("登录出错"));
			assertEquals("登录出错(用户账号密码错误)", tip(a));
			assertFalse(a.isFinishing());

			submit(a, R.id.btn_login, "editor", "editor-pass");
			await(a::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			assertEquals(YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN, app.isLogin());
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			// The seed account's uid as the login stored it in the default preferences.
			assertEquals(1001, prefs.getLong("uid", 0));
			assertEquals("editor", prefs.getString("last_user_name", ""));
			assertEquals("editor-pass", prefs.getString("last_user_passwd", ""));
			// The login also writes the account's row into the local users table through the
			// content provider.
			Cursor users = app.getContentResolver().query(GalnoviaContract.UsersTable.CONTENT_URI,
					new String[] { "username" }, "uid=?", new String[] { "1001" }, null);
			assertTrue(users.moveToFirst());
			assertEquals("editor", users.getString(0));
			users.close();
			// a new terminal: the server asks for the terminal info and the app list; then the sync
			String report = GalnoviaReportService.class.getName();
			// List equality compares order, so both reports have to start before the sync.
			assertEquals(List.of(report + 1, report + 2, GalnoviaSyncService.class.getName() + 0),
					startedServices(app));
		} finally {
			TestSupport.stopServer(server);
		}
	}

	@Test
	public void registerGoesOnlineAndSyncs() throws Exception {
		CloudServer server = TestSupport.startServer();
		try {
			YunzhaiProApplication app = YunzhaiProApplication.getInstance();
			// turned on the registration page: the page comes back and works
			ActivityController<UserLoginActivity> turned = Robolectric.buildActivity(UserLoginActivity.class).setup();
			turned.get().findViewById(R.id.tv_go_register).performClick();
			ShadowLooper.idleMainLooper();
			// Recreated after switching, the activity still shows the registration page, and the
			// form works there.
			UserLoginActivity a = turned.recreate().get();
			submit(a, R.id.btn_register, "newreader", "secret-1", "secret-1");
			await(a::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			assertEquals(YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN, app.isLogin());
			assertEquals("newreader", PreferenceManager.getDefaultSharedPreferences(app).getString("last_user_name", ""));
			// contains only asks that the sync started; other started services are not checked
			// here.
			assertTrue(startedServices(app).contains(GalnoviaSyncService.class.getName() + 0));

			// The first page finished on success, so a fresh page is opened for the duplicate
			// name, which the server refuses.
			UserLoginActivity again = registerPage();
			submit(again, R.id.btn_register, "newreader", "secret-1", "secret-1");
			await(() -> tip(again).startsWith("注册出错"));
			assertEquals("注册出错(用户账号已存在)", tip(again));
			assertFalse(again.isFinishing());
		} finally {
			TestSupport.stopServer(server);
		}
	}

	@Test
	public void accessDeniedLogsInAgainWithSavedAccount() throws Exception {
		CloudServer server = TestSupport.startServer();
		try {
			YunzhaiProApplication app = YunzhaiProApplication.getInstance();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			// nothing saved: no account
			app.setLogin(YunzhaiProApplication.LOGIN_STATE_USER_OFFLINE);
			app.sendBroadcast(new Intent(ACCESS_DENIED));
			ShadowLooper.idleMainLooper();
			assertEquals(YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT, app.isLogin());
			assertNull(shadowOf(app).getNextStartedService());

			// a saved password the server refuses: no account either
			prefs.edit().putString("last_user_name", "editor").putString("last_user_passwd", "wrong-pass").commit();
			app.sendBroadcast(new Intent(ACCESS_DENIED));
			ShadowLooper.idleMainLooper();
			// The saved password goes to the server in background work, so the fall to no account
			// is polled for.
			await(() -> app.isLogin() == YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT);

			prefs.edit().putString("last_user_passwd", "editor-pass").commit();
			app.sendBroadcast(new Intent(ACCESS_DENIED));
			String sync = GalnoviaSyncService.class.getName() + 0;
			// startedServices empties the queue on each call, so services seen on one poll are
			// kept here for the later polls.
			List<String> started = new ArrayList<String>();
			await(() -> {
				started.addAll(startedServices(app));
				return started.contains(sync);
			});
			assertEquals(YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN, app.isLogin());
			// startServer's resetApp set the uid to 0, so 1001 shows the repeated login filled it
			// in.
			assertEquals(1001, ApiContract.ClientContractInfo.uid);
		} finally {
			TestSupport.stopServer(server);
		}
	}
}
