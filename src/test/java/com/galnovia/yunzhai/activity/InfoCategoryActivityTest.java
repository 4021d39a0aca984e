/*
 * Checks the directories, tags and favourites pages that InfoCategoryActivity shows in the main
 * screen's category tab, using data for the seed account "editor". setUp starts the server and
 * logs in before each test and tearDown stops it. page builds MainActivity, checks the category
 * radio button, launches the current tab's activity through AppHost, lays it out and taps the
 * wanted page's tab, then returns that page's list. The row reading, sync and waiting helpers come
 * from InfoListActivityTest.
 */
package com.galnovia.yunzhai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.json.YunzhaiChannelItem.ChannelItem;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.service.GalnoviaSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import yunzhaihost.AppHost;
import yunzhaistub.CloudServer;

/** The category tab's pages, as the tab starts InfoCategoryActivity, for the seed account "editor". */
@RunWith(RobolectricTestRunner.class)
public class InfoCategoryActivityTest {
	private CloudServer server;
	/**
	 * Set by page and read by tapShowsNotesTab, so page has to run first.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// TestSupport.login returns 0 on success and only then marks the app online and opens the
		// account's database.
		assertEquals(0, TestSupport.login("editor", "editor-pass"));
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
	}

	/** Opens the category tab and taps the page's tab; returns the page's list. */
	private ListView page(int position) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button1)).setChecked(true);
		// Checking radio_button1 selects the tab whose intent currentTabIntent returns; AppHost
		// then builds that tab's activity.
		InfoCategoryActivity category = (InfoCategoryActivity) AppHost.launch(
				AppHost.currentTabIntent(main.getTabHost()));
		// Measuring and laying out at a fixed 480 by 800 gives the pager and the tab strip a real
		// size before the tab is clicked.
		View root = category.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) category.findViewById(R.id.viewpagerheader_session_detail))
				.getChildAt(0);
		// The label expected at each position: 0 main_dir, 1 main_tag, 2 main_favorite.
		assertEquals(category.getString(new int[] { R.string.main_dir, R.string.main_tag,
				R.string.main_favorite }[position]), ((TextView) tabs.getChildAt(position)).getText());
		tabs.getChildAt(position).performClick();
		ShadowLooper.idleMainLooper();
		// FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the
		// position, which is how the page's fragment is found.
		return ((ListFragment) category.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.viewpager_session_detail + ":" + position)).getListView();
	}

	/** Taps the page's first row: the notes tab shows, with its button checked. */
	private void tapShowsNotesTab(ListView list) {
		// No row view is passed; only the position and the adapter's id for row 0 matter to the
		// click.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
		assertEquals("info_list_tab", main.getTabHost().getCurrentTabTag());
		assertTrue(((RadioButton) main.findViewById(R.id.radio_button2)).isChecked());
	}

	@Test
	public void directoriesPageCountsSubDirectoriesNotesAndSize() throws Exception {
		// Fills the local provider from the server before the page reads it.
		InfoListActivityTest.sync(GalnoviaSyncService.class, new Intent());
		ContentValues size = new ContentValues();
		// 1572864 bytes is 1.5 × 1048576, shown as "1.5 M" on the first directory's row; the other
		// directory, left unchanged, shows "0.0 M".
		size.put("total_size", 1572864);
		RuntimeEnvironment.getApplication().getContentResolver().update(GalnoviaContract.InfoTable.CONTENT_URI,
				size, "cid=?", new String[] { "5001" });
		final ListView list = page(0);
		// Rows are polled because the list loads its data after the page appears.
		InfoListActivityTest.waitFor("读书笔记 1 个目录 1 条信息 1.5 M |科技 0 个目录 1 条信息 0.0 M |",
				() -> InfoListActivityTest.rows(list, R.id.cate_dir_name, R.id.cate_dir_dir_count,
						R.id.cate_dir_info_count, R.id.cate_dir_total_size));
		tapShowsNotesTab(list);
	}

	@Test
	public void tagsPageCountsNotes() throws Exception {
		InfoListActivityTest.sync(GalnoviaSyncService.class, new Intent());
		final ListView list = page(1);
		InfoListActivityTest.waitFor("待读 1 条信息 |精选 2 条信息 |",
				() -> InfoListActivityTest.rows(list, R.id.cate_tag_name, R.id.cate_tag_info_count));
		tapShowsNotesTab(list);
	}

	@Test
	public void favouritesPageListsMarkedItemsAndOpensThem() throws Exception {
		// mark an article in the article view, as a channel list opens it
		ChannelItem item = ChannelItem.newInstance();
		item.UID = "1001";
		item.UName = "editor";
		item.CID = "5002";
		item.Title = "新的传感器";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoViewActivity.class)
				.putExtra("url", "http://files.example:80/view?fid=0").putExtra("ChannelItem", item);
		Activity view = Robolectric.buildActivity(InfoViewActivity.class, intent).setup().get();
		((CheckBox) view.findViewById(R.id.btn_mark)).performClick();
		InfoListActivityTest.waitFor("收藏成功", () -> ShadowToast.getTextOfLatestToast());

		final ListView list = page(2);
		InfoListActivityTest.waitFor("新的传感器 |", () -> InfoListActivityTest.rows(list, R.id.info_item_title));
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// The row's click starts InfoViewActivity from the list's activity; AppHost builds it from
		// that intent.
		Activity opened = AppHost.launch(shadowOf((Activity) list.getContext()).getNextStartedActivity());
		assertTrue(opened instanceof InfoViewActivity);
		assertEquals("新的传感器", ((TextView) opened.findViewById(R.id.info_title)).getText().toString());
		// The opened article shows the mark checked because the item is already a favourite.
		assertTrue(((CheckBox) opened.findViewById(R.id.btn_mark)).isChecked());
	}
}
