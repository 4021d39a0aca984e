/*
 * Exercises InfoHomeActivity: the picture carousel and its dots, the server's channels as pager
 * tabs, rows with date headers, refresh, cached channels when offline, the sync status dialog
 * across recreation, opening and marking articles, and the update offer. Most tests start the
 * server first; tearDown stops whatever server is set, and stopServer accepts null for tests that
 * start none. pages and channelList poll until the asynchronous channel and item loads have shown
 * up, so the later helpers call them first. cache writes the same serialised files the home screen
 * reads when offline.
 */
package com.galnovia.yunzhai.activity;

import static com.galnovia.yunzhai.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.fragment.SyncStatusUpdaterFragment;
import com.galnovia.yunzhai.json.YunzhaiChannelItem.ChannelItem;
import com.galnovia.yunzhai.networkapi.ApiInfoItemDelete;
import com.galnovia.yunzhai.networkapi.ApiVerDown;
import com.galnovia.yunzhai.service.GalnoviaSyncService;
import com.galnovia.yunzhai.service.GalnoviaUpdateService;
import com.galnovia.yunzhai.widget.PinnedHeaderListView;
import com.galnovia.yunzhai.widget.ScrollViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import yunzhaistub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class InfoHomeActivityTest {
	/**
	 * Null in tests that run offline or stop the server themselves, which stopServer tolerates.
	 */
	private CloudServer server;

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
	}

	private static InfoHomeActivity home() {
		return Robolectric.buildActivity(InfoHomeActivity.class).setup().get();
	}

	/** The pager's pages, once the channels are there. */
	private static FragmentPagerAdapter pages(InfoHomeActivity home) throws Exception {
		final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager_session_detail);
		// The adapter is set only once the channels have loaded in the background.
		await(() -> pager.getAdapter() != null);
		return (FragmentPagerAdapter) pager.getAdapter();
	}

	/** The list of the pager's page, once it shows rows. */
	private static ListView channelList(InfoHomeActivity home, int page) throws Exception {
		ListView list = ((ListFragment) pages(home).getItem(page)).getListView();
		await(() -> list.getChildCount() > 0);
		return list;
	}

	/** The tab strip's labels, once the channels are there. */
	private static List<String> tabs(InfoHomeActivity home) throws Exception {
		pages(home);
		// The tab labels are the children of the header's first child.
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.viewpagerheader_session_detail)).getChildAt(0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			names.add(((TextView) strip.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/** The carousel's dot colours as drawn. */
	private static List<Integer> dots(InfoHomeActivity home) {
		final List<Integer> colors = new ArrayList<Integer>();
		// This Canvas only records the paint colour of each circle drawn, giving one entry per dot
		// in drawing order.
		home.findViewById(R.id.pageControl).draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				colors.add(paint.getColor());
			}
		});
		return colors;
	}

	/** A quick drag from right to left across the view, as a finger gives it. */
	private static void swipe(View view) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f, w = view.getWidth();
		// Down at 90% of the width, six moves 12% further left every 10 ms (the sixth at 0.9 −
		// 0.72 = 18%), then up there at 70 ms: 72% of the width in 70 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 6; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.12f), y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, w * 0.18f, y, 0));
		// Lets the scroll that the gesture started run before positions are read.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the first channel's first item and returns the intent it starts. */
	private static Intent tapFirstItem() throws Exception {
		InfoHomeActivity home = home();
		ListView list = channelList(home, 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return shadowOf(home).getNextStartedActivity();
	}

	private static InfoViewActivity article(Intent intent) {
		return Robolectric.buildActivity(InfoViewActivity.class, intent).setup().get();
	}

	private static void runService(Intent intent) {
		// Robolectric does not run started services, so the service is created and its
		// onStartCommand called on the test thread.
		Robolectric.buildService(GalnoviaUpdateService.class, intent).create().get().onStartCommand(intent, 0, 1);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Writes a cache file the way the home screen does. */
	private static void cache(String name, String json) throws Exception {
		// The file name is the cache key: "channel" for the channel list, a channel id for that
		// channel's items.
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(
				YunzhaiProApplication.getInstance().getStoreDir() + "/" + name))) {
			os.writeObject(json);
		}
	}

	@Test
	public void homeShowsCarouselChannelsAndItems() throws Exception {
		server = TestSupport.startServer();
		InfoHomeActivity home = home();

		// four pictures with a dot each, the second marked; a swipe shows the third
		ScrollViewGroup carousel = (ScrollViewGroup) home.findViewById(R.id.scrollViewGroup);
		assertEquals(4, carousel.getChildCount());
		// The white dot marks the current picture, index 1 at first and index 2 after the swipe.
		assertEquals(Arrays.asList(Color.GRAY, Color.WHITE, Color.GRAY, Color.GRAY), dots(home));
		swipe(carousel);
		assertEquals(2, carousel.getCurrentScreenIndex());
		assertEquals(Arrays.asList(Color.GRAY, Color.GRAY, Color.WHITE, Color.GRAY), dots(home));

		// the server's channels as tabs; the mark follows the pager
		assertEquals(Arrays.asList("精彩推荐", "前沿科技"), tabs(home));
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.viewpagerheader_session_detail)).getChildAt(0);
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager_session_detail);
		// The selected tab follows both a swipe of the pager and a tap on a tab.
		assertTrue(strip.getChildAt(0).isSelected());
		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		assertFalse(strip.getChildAt(0).isSelected());
		assertTrue(strip.getChildAt(1).isSelected());
		strip.getChildAt(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(strip.getChildAt(0).isSelected());

		// the first channel's items, newest first, each under its date and count
		ListView list = channelList(home, 0);
		View row = list.getChildAt(0);
		// The first row's title, abstract, source and author joined by "|".
		assertEquals("新的传感器|一块更小的芯片。|安卓手机客户端|editor", text(row, R.id.info_item_title) + "|"
				+ text(row, R.id.info_item_abstract) + "|" + text(row, R.id.info_item_from) + "|"
				+ text(row, R.id.info_item_from_user));
		assertEquals(View.GONE, row.findViewById(R.id.info_item_thumbnail).getVisibility());
		row = list.getChildAt(1);
		assertEquals("云摘入门", text(row, R.id.info_item_title));
		// Each of these two items has a date of its own, so each row shows a header with its date
		// and a count of 1.
		for (View r : new View[] { list.getChildAt(0), row }) {
			assertEquals(View.VISIBLE, r.findViewById(R.id.header).getVisibility());
			assertEquals(text(r, R.id.info_item_date), text(r, R.id.header_text));
			assertEquals("1", text(r, R.id.header_count_text));
		}
		final ImageView thumbnail = (ImageView) row.findViewById(R.id.info_item_thumbnail);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		// The thumbnail's picture loads in the background, so its bitmap is polled for.
		await(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
	}

	@Test
	public void offlineChannelsComeFromTheCacheThenTheDefaults() throws Exception {
		server = TestSupport.startServer();
		InfoHomeActivity online = home();
		assertEquals(Arrays.asList("精彩推荐", "前沿科技"), tabs(online));
		channelList(online, 0); // the shown items are cached by then
		// Clearing the field after stopping keeps tearDown from stopping it again.
		TestSupport.stopServer(server);
		server = null;

		// the cached channel list and the channel's cached items
		InfoHomeActivity home = home();
		assertEquals(Arrays.asList("精彩推荐", "前沿科技"), tabs(home));
		assertEquals("新的传感器", text(channelList(home, 0).getChildAt(0), R.id.info_item_title));

		// With the cached channel list gone and no server, the three built-in channels show.
		new File(YunzhaiProApplication.getInstance().getStoreDir() + "/channel").delete();
		assertEquals(Arrays.asList("精彩推荐", "微博精选", "前沿科技"), tabs(home()));
	}

	@Test
	public void refreshReloadsTheChannel() throws Exception {
		server = TestSupport.startServer();
		InfoHomeActivity home = home();
		final ListView list = channelList(home, 0);
		assertEquals(2, list.getAdapter().getCount());

		// its author deletes one of the channel's notes
		assertEquals(0, TestSupport.login("editor", "editor-pass"));
		// Deleting note 5002 on the server leaves one item in the first channel.
		assertEquals(0, TestSupport.execute(new ApiInfoItemDelete(5002)));
		home.findViewById(R.id.home_btn_refresh).performClick();
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("云摘入门", text(list.getChildAt(0), R.id.info_item_title));
	}

	@Test
	public void syncStatusShowsOnTheActivityOfTheMoment() throws Exception {
		// No server is needed here; the test only feeds status messages to the fragment.
		ActivityController<InfoHomeActivity> controller = Robolectric.buildActivity(InfoHomeActivity.class).setup();
		SyncStatusUpdaterFragment status = (SyncStatusUpdaterFragment) controller.get()
				.getSupportFragmentManager().findFragmentByTag(SyncStatusUpdaterFragment.TAG);
		// the screen turns while a sync runs; its status then shows on the new screen
		InfoHomeActivity turned = controller.recreate().get();
		// status is the fragment found on the first instance; after recreate, a message sent
		// through its receiver has to show on the new activity.
		status.mReceiver.send(1, Bundle.EMPTY);
		Dialog running = ShadowDialog.getLatestDialog();
		assertTrue(running.isShowing());
		Context owner = running.getContext();
		// A dialog's context may wrap the activity, so wrappers are unwound until the Activity is
		// found.
		while (!(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		assertSame(turned, owner);
		status.mReceiver.send(3, Bundle.EMPTY);
		assertFalse(running.isShowing());
		// and its refresh starts the sync that reports there
		shadowOf(turned).clearStartedServices();
		turned.findViewById(R.id.home_btn_refresh).performClick();
		Intent sync = shadowOf(turned).getNextStartedService();
		assertEquals(GalnoviaSyncService.class.getName(), sync.getComponent().getClassName());
		// The sync gets the very receiver the status fragment listens on.
		assertSame(status.mReceiver, sync.getParcelableExtra("com.galnovia.yunzhai.extra.STATUS_RECEIVER"));
	}

	@Test
	public void refreshAfterATurnReachesTheShownPage() throws Exception {
		server = TestSupport.startServer();
		ActivityController<InfoHomeActivity> turned = Robolectric.buildActivity(InfoHomeActivity.class).setup();
		// Waits for the rows so that the recreate happens after the first load.
		channelList(turned.get(), 0);
		InfoHomeActivity home = turned.recreate().get();
		// The page is taken from the recreated activity's adapter; the refresh must reach this
		// page.
		ListFragment page = (ListFragment) pages(home).getItem(0);
		await(() -> page.getListAdapter().getCount() == 2);

		assertEquals(0, TestSupport.login("editor", "editor-pass"));
		assertEquals(0, TestSupport.execute(new ApiInfoItemDelete(5002)));
		home.findViewById(R.id.home_btn_refresh).performClick();
		await(() -> page.getListAdapter().getCount() == 1);
	}

	@Test
	public void tappingAnItemOpensTheArticle() throws Exception {
		server = TestSupport.startServer();
		Intent intent = tapFirstItem();
		assertEquals(InfoViewActivity.class.getName(), intent.getComponent().getClassName());
		InfoViewActivity article = article(intent);
		assertEquals("新的传感器", text(article.getWindow().getDecorView(), R.id.info_title));
		String fid = ((ChannelItem) intent.getSerializableExtra("ChannelItem")).FID;
		assertEquals(32, fid.length());
		// The loaded address ends with the tapped item's FID.
		assertEquals("http://files.example:80/view?fid=" + fid,
				shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());

		// turned while the page loads: one page, and the first loading dialog is gone
		ActivityController<InfoViewActivity> turned = Robolectric.buildActivity(InfoViewActivity.class, intent).setup();
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(loading.isShowing());
		article = turned.recreate().get();
		// Recreating the activity dismisses the loading dialog of the first instance.
		assertFalse(loading.isShowing());
		// The content view holds one child after recreate, so the page view is not added twice.
		assertEquals(1, ((ViewGroup) article.findViewById(R.id.content)).getChildCount());
	}

	@Test
	public void markingNeedsAnAccountAndIsRemembered() throws Exception {
		server = TestSupport.startServer();
		Intent intent = tapFirstItem();
		// article builds a new activity on each call, so the later check reads the mark from a
		// fresh screen.
		CheckBox mark = (CheckBox) article(intent).findViewById(R.id.btn_mark);
		assertFalse(mark.isChecked());
		// Signed out, the click is refused with a toast and the box stays unchecked.
		mark.performClick();
		assertEquals("收藏失败。您还未登录，请登陆后收藏。", ShadowToast.getTextOfLatestToast());
		assertFalse(mark.isChecked());

		assertEquals(0, TestSupport.login("reader", "reader-pass"));
		mark.performClick();
		await(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// A new article screen shows the mark checked, so the mark outlives the activity that made
		// it.
		assertTrue(((CheckBox) article(intent).findViewById(R.id.btn_mark)).isChecked());

		// and the Favourites tab lists it
		InfoCategoryActivity category = Robolectric.buildActivity(InfoCategoryActivity.class).setup().get();
		((ViewPager) category.findViewById(R.id.viewpager_session_detail)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		final ListView favourites = ((ListFragment) category.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager_session_detail + ":2")).getListView();
		await(() -> favourites.getChildCount() == 1);
		assertEquals("新的传感器", text(favourites.getChildAt(0), R.id.info_item_title));
	}

	@Test
	public void olderAppIsOfferedTheUpdateAtHomeStart() throws Exception {
		server = TestSupport.startServer();
		InfoHomeActivity home = home();
		// The first service started when the home screen opens is the update check.
		Intent check = shadowOf(home).getNextStartedService();
		assertEquals(GalnoviaUpdateService.class.getName(), check.getComponent().getClassName());
		runService(check);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message of the offer come from the server's version reply.
		assertEquals("1.0.0.2", shadowOf(dialog).getTitle().toString());
		assertEquals("修复同步问题，阅读更顺畅。", shadowOf(dialog).getMessage().toString());

		// ApiVerDown keeps the store directory of the test that first loaded it, while Robolectric
		// gives each test its own: this test's package path is linked to where the download goes
		Field saved = ApiVerDown.class.getDeclaredField("saveFileName");
		saved.setAccessible(true);
		Path apk = Paths.get(YunzhaiProApplication.getInstance().getStoreDir(), "yunzhai.apk");
		// When the saved path already is this test's path, no link is needed.
		if (!apk.toString().equals(saved.get(null))) {
			Files.createSymbolicLink(apk, Paths.get((String) saved.get(null)));
		}

		// accepted, the package is downloaded and handed to the installer
		// (the dialog was built on the service's thread, as Robolectric reports there: its button
		// runs on that thread's looper)
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peek leaves the intent in the queue for the getNextStartedService that follows.
		await(() -> shadowOf(home).peekNextStartedService() != null);
		Intent down = shadowOf(home).getNextStartedService();
		// The default 1 differs from the expected 2, so a missing extra fails the check.
		assertEquals(2, down.getIntExtra(GalnoviaUpdateService.EXTRA_VER_TYPE, 1));
		runService(down);
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets this test's path, which the link above points to the downloaded file.
		assertEquals(apk.toString(), install.getData().getPath());
	}

	@Test
	public void pinnedHeaderFollowsSections() throws Exception {
		// offline, the default channels (id 0) read the channel's cached items: two of one day,
		// three of the day before
		StringBuilder rows = new StringBuilder();
		// Rows 0 and 1 get day 2, rows 2 to 4 day 1: a section of two, then one of three.
		for (int i = 0; i < 5; i++) {
			rows.append(i == 0 ? "" : ",").append("{\"CID\":\"" + i + "\",\"CTime\":\"2024-01-0"
					+ (i < 2 ? 2 : 1) + "\",\"TermType\":\"40000\"}");
		}
		// File "0" is the cache of channel id 0, the id the built-in channels use.
		cache("0", "{\"ChnItemList\":[" + rows + "]}");
		InfoHomeActivity home = home();
		final ListView list = channelList(home, 0);
		View first = list.getChildAt(0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.header).getVisibility());
		assertEquals("2024-01-02", text(first, R.id.header_text));
		assertEquals("2", text(first, R.id.header_count_text));
		// The second row shares the first row's date, so it draws no header of its own.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.header).getVisibility());
		PinnedHeaderListView.PinnedHeaderAdapter adapter = (PinnedHeaderListView.PinnedHeaderAdapter) list.getAdapter();
		assertEquals(1, adapter.getPinnedHeaderState(0));
		// Position 1 is the last row of the first section and is the one position here that gives
		// a state other than 1.
		assertEquals(2, adapter.getPinnedHeaderState(1));
		assertEquals(1, adapter.getPinnedHeaderState(2));
		assertEquals(1, adapter.getPinnedHeaderState(4));

		// the section's last row nearly scrolled away: its header is pushed up and fades
		final View header = (View) ReflectionHelpers.getField(list, "mHeaderView");
		TextView headerText = (TextView) header.findViewById(R.id.header_text);
		// Puts row 1's bottom at half the header's height: with a 40-pixel header and a 60-pixel
		// row, row 1's top is 20 − 60 = −40 and its bottom is at 20, so the header is pushed up by
		// half.
		list.setSelectionFromTop(1, header.getHeight() / 2 - list.getChildAt(1).getHeight());
		await(() -> list.getFirstVisiblePosition() == 1 && header.getTop() < 0);
		assertEquals("2024-01-02", headerText.getText().toString());
		// An alpha below 255 shows the pushed header fading.
		assertTrue(Color.alpha(headerText.getCurrentTextColor()) < 255);
		assertTrue((Boolean) ReflectionHelpers.getField(list, "mHeaderViewVisible"));

		// Row 2 opens the second section, so the header returns to the top, fully opaque, with
		// that section's date and count.
		list.setSelectionFromTop(2, 0);
		await(() -> list.getFirstVisiblePosition() == 2 && header.getTop() == 0);
		assertEquals("2024-01-01", headerText.getText().toString());
		assertEquals("3", text(header, R.id.header_count_text));
		assertEquals(255, Color.alpha(headerText.getCurrentTextColor()));

		// without a cache the refreshed channel is empty and no header is drawn
		new File(YunzhaiProApplication.getInstance().getStoreDir() + "/0").delete();
		// Without the cache file and with no server, the refresh leaves the channel empty.
		home.findViewById(R.id.home_btn_refresh).performClick();
		await(() -> list.getAdapter().getCount() == 0);
		// An empty list reports state 0, and the pinned header is then hidden.
		assertEquals(0, adapter.getPinnedHeaderState(0));
		await(() -> !(Boolean) ReflectionHelpers.getField(list, "mHeaderViewVisible"));
	}
}
