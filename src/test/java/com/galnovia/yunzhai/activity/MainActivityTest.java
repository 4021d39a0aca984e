/*
 * Checks MainActivity's tab host. Four labelled radio buttons sit over the tabs, and home is shown
 * first. Without an account, the list and More buttons ask for a login, and the login result
 * chooses the tab. A CHANGE_TAB broadcast switches tabs, and a refresh broadcast registers an app
 * id with WXAPIFactory. No server runs here.
 */
package com.galnovia.yunzhai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import yunzhaihost.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private RadioButton radio(Activity activity, int id) {
		return (RadioButton) activity.findViewById(id);
	}

	@Test
	public void startShowsTabBarAndHome() throws Exception {
		// The application under test is the app's own YunzhaiProApplication.
		assertTrue(RuntimeEnvironment.getApplication() instanceof YunzhaiProApplication);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("首页", radio(main, R.id.radio_button0).getText().toString());
		assertEquals("分类", radio(main, R.id.radio_button1).getText().toString());
		assertEquals("我的云摘", radio(main, R.id.radio_button2).getText().toString());
		assertEquals("更多", radio(main, R.id.radio_button3).getText().toString());
		// The category tab's indicator matches its radio button's label.
		assertEquals("分类", shadowOf(shadowOf(main.getTabHost()).getSpecByTag("info_category_tab")).getIndicatorLabel());
		assertEquals("home_tab", main.getTabHost().getCurrentTabTag());

		// The home tab's activity is started from its tab intent so its class can be checked.
		Activity home = AppHost.launch(AppHost.currentTabIntent(main.getTabHost()));
		assertTrue(home instanceof InfoHomeActivity);
	}

	@Test
	public void tabsNeedAnAccount() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// without an account the info list opens the login screen, whose result picks the tab
		radio(main, R.id.radio_button2).setChecked(true);
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(UserLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("home_tab", main.getTabHost().getCurrentTabTag());
		// A cancelled login returns to the first tab and checks its button again.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(radio(main, R.id.radio_button0).isChecked());

		radio(main, R.id.radio_button3).setChecked(true);
		login = shadowOf(main).getNextStartedActivityForResult();
		// From the More button, a successful login lands on the info list tab, not on More.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals("info_list_tab", main.getTabHost().getCurrentTabTag());
		assertTrue(radio(main, R.id.radio_button2).isChecked());

		// with an account the category button shows the category tab
		YunzhaiProApplication.getInstance().setLogin(YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN);
		radio(main, R.id.radio_button1).setChecked(true);
		assertEquals("info_category_tab", main.getTabHost().getCurrentTabTag());
		assertTrue(AppHost.launch(AppHost.currentTabIntent(main.getTabHost())) instanceof InfoCategoryActivity);

		// Index 2 selects more_tab and checks radio_button3. Idling delivers the broadcast.
		Intent change = new Intent("com.galnovia.yunzhai.action.CHANGE_TAB").putExtra("index", 2);
		main.sendBroadcast(change);
		ShadowLooper.idleMainLooper();
		assertEquals("more_tab", main.getTabHost().getCurrentTabTag());
		assertTrue(radio(main, R.id.radio_button3).isChecked());
	}

	@Test
	public void weChatRefreshRegistersTheApp() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		// Idling delivers the broadcast, and the registration is read back from
		// WXAPIFactory.registeredAppId.
		ShadowLooper.idleMainLooper();
		assertEquals("WECHAT_APP_ID_PLACEHOLDER", WXAPIFactory.registeredAppId);
	}
}
