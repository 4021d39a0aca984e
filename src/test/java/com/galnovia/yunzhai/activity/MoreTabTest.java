package com.galnovia.yunzhai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	/** Taps the list row of the preference with this key, as a finger would. */
	private static void click(PreferenceActivity activity, String key) {
		ShadowLooper.idleMainLooper();
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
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
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		System.setProperty("mail.smtp.ssl.enable", "false");
		try {
			InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
			click(more, "set_06");
			Intent intent = shadowOf(more).getNextStartedActivity();
			FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
			assertEquals("意见反馈", title(feedback));
			((EditText) feedback.findViewById(R.id.fb_text)).setText("希望能按标签筛选");
			((EditText) feedback.findViewById(R.id.fb_mail)).setText("reader@mail.example");
			feedback.findViewById(R.id.fb_send).performClick();
			assertTrue(feedback.isFinishing());
			// left empty, the form is mailed all the same
			Robolectric.buildActivity(FeedbackActivity.class).setup().get().findViewById(R.id.fb_send).performClick();

			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(2, mails.length);
			String body = text(mails[0]);
			assertTrue(body, body.contains("希望能按标签筛选") && body.contains("reader@mail.example"));
			assertTrue(mails[0].getSubject().endsWith("当下云摘意见反馈"));
			assertEquals("feedback@mail.example", mails[0].getAllRecipients()[0].toString());
			assertTrue(text(mails[1]).startsWith("反馈者邮箱：\n\n反馈意见或建议：\n"));
		} finally {
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			System.clearProperty("mail.smtp.ssl.enable");
			smtp.stop();
		}
	}

	@Test
	public void aboutShowsTitleAndPage() throws Exception {
		InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
		click(more, "set_08");
		Intent intent = shadowOf(more).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

		assertEquals("关于当下云摘", title(about));
		WebView web = (WebView) about.findViewById(R.id.webview);
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
		String page = new String(about.getAssets().open("about.html").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains(about.getString(R.string.app_name)));
		assertTrue(page.contains(about.getString(R.string.version_name)));
		assertTrue(page.contains(about.getString(R.string.copyright)));
	}

	@Test
	public void shareStartsSmsWithText() {
		InfoMoreActivity more = Robolectric.buildActivity(InfoMoreActivity.class).setup().get();
		click(more, "set_11");
		Intent sms = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith("我正在使用当下云摘"));
	}
}
