/*
 * Tests the More tab's preference screen and the screens its rows open. These cover feedback sent
 * by mail, the about page, sharing by SMS, the account and version entries, logout, the data-usage
 * settings screen and the version update flow. click() taps a row by preference key the way a
 * finger would. awaitDialog() waits for a new alert dialog when work ends in the background. Mail
 * goes through JavaMail system properties pointed at a local GreenMail server or at a closed port,
 * and tests that talk to the cloud start a CloudServer themselves. Both kinds of setup are undone
 * in finally blocks, because system properties and servers outlive a single test.
 */
package com.galnovia.yunzhai.activity;

import static com.galnovia.yunzhai.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiVerDown;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import yunzhaihost.AppHost;
import yunzhaistub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	/** Taps the list row of the preference with this key, as a finger would. */
	private static void click(PreferenceActivity activity, String key) {
		// Lets the list bind its preferences before searching. Only rows whose item is a
		// Preference with this key match.
		ShadowLooper.idleMainLooper();
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// The row view is built and passed so the click follows the same path as a tap on
				// the row.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		// Reaching here means no row had the key, and the test fails naming it.
		fail("no row " + key);
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title_name)).getText().toString();
	}

	/** The decoded body; getContent() would pick android-mail's handlers from the shared mailcap. */
	private static String text(MimeMessage mail) throws Exception {
		return new String(mail.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void feedbackMailsTextAndAddress() throws Exception {
		// A dynamic port with authentication disabled, so the feedback mail can be sent without
		// credentials to whatever port is free.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		// The app's mail sender is steered to GreenMail through these JavaMail properties. They
		// are JVM-wide, which is why finally clears them.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		System.setProperty("mail.smtp.ssl.enable", "false");
		try {
			InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
			// set_06 is the feedback row, and it starts FeedbackActivity.
			click(more, "set_06");
			Intent intent = shadowOf(more).getNextStartedActivity();
			// turned (recreated) before use: the one form comes back
			FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().recreate().get();
			assertEquals(1, ((ViewGroup) feedback.findViewById(R.id.content)).getChildCount());
			assertEquals("意见反馈", title(feedback));
			((EditText) feedback.findViewById(R.id.fb_text)).setText("希望能按标签筛选");
			((EditText) feedback.findViewById(R.id.fb_mail)).setText("reader@mail.example");
			feedback.findViewById(R.id.fb_send).performClick();
			// await polls until the activity finishes after the send.
			await(feedback::isFinishing);
			// left empty, the form is mailed all the same
			Robolectric.buildActivity(FeedbackActivity.class).setup().get().findViewById(R.id.fb_send).performClick();

			// Both mails must arrive within 5000 ms.
			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(2, mails.length);
			String body = text(mails[0]);
			// The first mail carries the typed text and the reply address in its body.
			assertTrue(body, body.contains("希望能按标签筛选") && body.contains("reader@mail.example"));
			assertTrue(mails[0].getSubject().endsWith("当下云摘意见反馈"));
			// The mail is addressed to the app's fixed feedback address.
			assertEquals("feedback@mail.example", mails[0].getAllRecipients()[0].toString());
			// The empty form still yields the labels, with blank values after them.
			assertTrue(text(mails[1]).startsWith("反馈者邮箱：\n\n反馈意见或建议：\n"));
		} finally {
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			System.clearProperty("mail.smtp.ssl.enable");
			smtp.stop();
		}
	}

	@Test
	public void feedbackNotSentKeepsTheForm() throws Exception {
		// A port taken and released at once, so nothing listens there and the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(closed.getLocalPort()));
		try {
			FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
			((EditText) feedback.findViewById(R.id.fb_text)).setText("希望能按标签筛选");
			feedback.findViewById(R.id.fb_send).performClick();
			// Waits for the failure toast.
			await(() -> "发送失败，请检查网络连接后重试".equals(ShadowToast.getTextOfLatestToast()));
			// On failure the form stays open, and the send button is enabled again for a retry.
			assertFalse(feedback.isFinishing());
			assertTrue(feedback.findViewById(R.id.fb_send).isEnabled());
		} finally {
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
		}
	}

	@Test
	public void aboutShowsTitleAndPage() throws Exception {
		InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
		// set_08 opens the about screen.
		click(more, "set_08");
		Intent intent = shadowOf(more).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

		assertEquals("关于当下云摘", title(about));
		// The page is a WebView added as the first child of the content area, loading the bundled
		// about.html.
		WebView web = (WebView) ((ViewGroup) about.findViewById(R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
		String page = new String(about.getAssets().open("about.html").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains(about.getString(R.string.app_name)));
		assertTrue(page.contains(about.getString(R.string.version_name)));
		assertTrue(page.contains(about.getString(R.string.copyright)));
	}

	@Test
	public void shareStartsSmsWithText() {
		InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
		// set_11 shares the app by SMS.
		click(more, "set_11");
		Intent sms = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith("我正在使用当下云摘"));
	}

	/** Waits for an alert dialog other than the last one seen. */
	private static AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
		// Compared by reference, so a new dialog counts even if its contents equal the old one's.
		// Passing null accepts any dialog.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void moreListsEntriesWithAccountAndVersion() throws Exception {
		CloudServer server = TestSupport.startServer();
		try {
			assertEquals(0, TestSupport.login("editor", "editor-pass"));
			InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
			// Lets the list bind before its rows are read.
			ShadowLooper.idleMainLooper();
			ListAdapter rows = more.getListView().getAdapter();
			List<String> entries = new ArrayList<String>();
			for (int i = 0; i < rows.getCount(); i++) {
				// Category headers are skipped, so the 11 counted are entries only.
				if (!(rows.getItem(i) instanceof PreferenceCategory)) {
					entries.add(((Preference) rows.getItem(i)).getTitle().toString());
				}
			}
			assertEquals(11, entries.size());
			assertTrue(entries.containsAll(List.of("当前账号", "意见反馈", "版本更新", "关于当下云摘", "推荐给好友", "注销账号")));
			// set_01 shows the signed-in account and set_07 the installed version.
			assertEquals("editor", more.findPreference("set_01").getSummary());
			assertEquals("1.0.0.1", more.findPreference("set_07").getSummary());
		} finally {
			TestSupport.stopServer(server);
		}
	}

	@Test
	public void logoutClearsAccountAndGoesHome() throws Exception {
		CloudServer server = TestSupport.startServer();
		try {
			YunzhaiProApplication app = YunzhaiProApplication.getInstance();
			// Built before login so the tab host exists. saveUserInfo then stores the credentials
			// that logout must clear.
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(0, TestSupport.login("editor", "editor-pass"));
			ApiContract.ClientContractInfo.saveUserInfo();
			((RadioButton) main.findViewById(R.id.radio_button3)).setChecked(true);
			// The More button opens InfoMoreActivity in its tab.
			InfoMoreActivity more = (InfoMoreActivity) AppHost.launch(AppHost.currentTabIntent(main.getTabHost()));

			// set_09 logs out.
			click(more, "set_09");
			await(() -> "注销成功".equals(ShadowToast.getTextOfLatestToast()));
			ShadowLooper.idleMainLooper();
			assertEquals(YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT, app.isLogin());
			assertEquals(0, ApiContract.ClientContractInfo.uid);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			// Empty strings rather than the null default show that the saved name and password are
			// overwritten, not removed.
			assertEquals("", prefs.getString("last_user_name", null));
			assertEquals("", prefs.getString("last_user_passwd", null));
			// Logout also sends MainActivity back to the home tab.
			assertEquals("home_tab", main.getTabHost().getCurrentTabTag());
			assertTrue(((RadioButton) main.findViewById(R.id.radio_button0)).isChecked());
		} finally {
			TestSupport.stopServer(server);
		}
	}

	@Test
	public void settingsScreenShowsAccount() throws Exception {
		CloudServer server = TestSupport.startServer();
		try {
			assertEquals(0, TestSupport.login("editor", "editor-pass"));
			// the screen that the system's data-usage settings open for the app
			Intent usage = new Intent("android.intent.action.MANAGE_NETWORK_USAGE");
			// The manifest routes MANAGE_NETWORK_USAGE to PreferenceSettingActivity.
			assertEquals(PreferenceSettingActivity.class.getName(), RuntimeEnvironment.getApplication()
					.getPackageManager().resolveActivity(usage, 0).activityInfo.name);
			PreferenceSettingActivity settings = Robolectric.buildActivity(PreferenceSettingActivity.class, usage).setup().get();
			assertEquals("editor", settings.findPreference("user_name").getSummary());
			// The uid summary comes from the login, which is 1001 for editor.
			assertEquals("1001", settings.findPreference("user_uid").getSummary());
			// 每15分钟 and wifi only are kept where the sync alarm and the More tab read them
			click(settings, settings.getString(R.string.pref_auto_sync_key));
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			ListView choices = list.getListView();
			// Item 0 of the auto-sync list is every 15 minutes, stored as "15".
			choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
			list.dismiss(); // as the list posts it to its window, which Robolectric does not run
			// Toggles wifi only from off to on.
			click(settings, settings.getString(R.string.pref_auto_sync_wifi_only_key));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
			assertEquals("15", prefs.getString("set_02", null));
			// The default here is false, so true proves the toggle was saved.
			assertTrue(prefs.getBoolean("set_03", false));
		} finally {
			TestSupport.stopServer(server);
		}
	}

	@Test
	public void versionEntryChecksDownloadsAndInstalls() throws Exception {
		CloudServer server = TestSupport.startServer();
		// ApiVerDown keeps the folder of the first test that used it, as Robolectric keeps statics
		// while each test gets new folders: this test's storage is that folder again
		Field saved = ApiVerDown.class.getDeclaredField("saveFileName");
		saved.setAccessible(true);
		ShadowEnvironment.setExternalStorageDirectory(new File((String) saved.get(null)).getParentFile().getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
			// set_07 starts VersionUpdateActivity with the check intent that is reused below.
			click(more, "set_07");
			Intent check = shadowOf(more).getNextStartedActivity();
			// turned while the offer shows: no stale dialog comes back, the check runs again
			ActivityController<VersionUpdateActivity> turned = Robolectric.buildActivity(VersionUpdateActivity.class, check).setup();
			// The first offer, shown once the initial check ends.
			AlertDialog first = awaitDialog(null);
			// From here on, AsyncTasks are held in this paused executor, so the recreated screen's
			// check cannot finish yet.
			PausedExecutorService background = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(background);
			VersionUpdateActivity update = turned.recreate().get();
			// Still the first dialog, because the recreated screen shows nothing until its held
			// check runs.
			assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
			// and one left before its check ends shows the offer on coming back
			ActivityController<VersionUpdateActivity> left = Robolectric.buildActivity(VersionUpdateActivity.class, check)
					.setup().pause().saveInstanceState(new Bundle()).stop();
			// Runs the held checks of both the recreated and the stopped screens, then restores
			// the default executor.
			background.runAll();
			ShadowPausedAsyncTask.overrideExecutor(null);
			// The recreated screen's offer, carrying the server's version and notes.
			AlertDialog offer = awaitDialog(first);
			assertEquals("1.0.0.2", shadowOf(offer).getTitle());
			assertEquals("修复同步问题，阅读更顺畅。", shadowOf(offer).getMessage());
			// Once resumed, the stopped screen shows its own offer as well.
			left.start().resume();
			assertEquals("1.0.0.2", shadowOf(awaitDialog(offer)).getTitle());
			// Accepting downloads the package and starts the installer, after which the screen
			// finishes.
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(update::isFinishing);
			Intent install = shadowOf(update).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			// The file handed to the installer holds the server's package bytes.
			assertEquals("stand-in update package for yunzhai 1.0.0.2", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
			// a package whose MD5 does not match is deleted, not installed
			Files.write(apk.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
			VersionUpdateActivity.installApp(update);
			assertFalse(apk.exists());
			assertNull(shadowOf(update).getNextStartedActivity());

			// the server gone: the error text
			server.stop();
			Robolectric.buildActivity(VersionUpdateActivity.class, check).setup();
			AlertDialog error = awaitDialog(offer);
			assertEquals("网络出错，请检查网络连接", shadowOf(error).getMessage());

			// the server's package is the installed one
			String seed = new String(getClass().getResourceAsStream("/seed.json").readAllBytes(), StandardCharsets.UTF_8);
			server = CloudServer.start(new ByteArrayInputStream(seed.replace("1.0.0.2", "1.0.0.1").getBytes(StandardCharsets.UTF_8)), 0);
			// The app reaches the server through the HTTP proxy port, so that port is pointed at
			// the new server.
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			VersionUpdateActivity current = Robolectric.buildActivity(VersionUpdateActivity.class, check).setup().get();
			AlertDialog latest = awaitDialog(error);
			// The same version on both sides gives the up-to-date message, and its button closes
			// the screen.
			assertEquals("当下云摘已经是最新版本。", shadowOf(latest).getMessage());
			latest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(current.isFinishing());
		} finally {
			// Stops whichever server was started last, since server was reassigned above.
			TestSupport.stopServer(server);
		}
	}
}
