/*
 * Drives the note list tab and the detail screen in Robolectric against a local CloudServer. Every
 * test starts from the seed notes that setUp pulls in, and tearDown stops the server afterwards.
 * sync() runs a sync service as the system would and blocks until its status receiver reports
 * running and then finished, so provider rows are in place before any assertion. rows() turns the
 * list into text by rebuilding every row and keeping only the visible texts. waitFor() polls until
 * that text matches, since the list fills in asynchronously. sync is also used by
 * InfoNewActivityTest.
 */
package com.galnovia.yunzhai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.service.AbstractSyncService;
import com.galnovia.yunzhai.service.GalnoviaSyncFileService;
import com.galnovia.yunzhai.service.GalnoviaSyncService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import yunzhaihost.AppHost;
import yunzhaistub.CloudServer;

/** The info list tab and a note's detail, on the seed account "editor" after a sync. */
@RunWith(RobolectricTestRunner.class)
public class InfoListActivityTest {
	/**
	 * Header text, header count and item title. With these ids a row reads "November 2023 3 随手记 "
	 * when it opens a group and only its title otherwise, because rows() skips hidden headers.
	 */
	private static final int[] HEAD_TITLE = { R.id.header_text, R.id.header_count_text, R.id.info_item_title };

	/**
	 * Started fresh in setUp for every test and stopped in tearDown, so tests share no server
	 * state.
	 */
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// Login must return 0 before syncing. The sync then loads the three seed notes, among them
		// cid 5001, that every test below expects.
		assertEquals(0, TestSupport.login("editor", "editor-pass"));
		sync(GalnoviaSyncService.class, new Intent());
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
	}

	/** Runs one intent through the service as the system would and waits for its result. */
	static void sync(Class<? extends AbstractSyncService> cls, Intent intent) throws Exception {
		// Holds the status codes in arrival order. With a null Handler the ResultReceiver calls
		// onReceiveResult on the sending thread, so this thread can block on the queue without
		// running the main Looper.
		final BlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(3);
		intent.setClass(RuntimeEnvironment.getApplication(), cls).putExtra(
				AbstractSyncService.EXTRA_STATUS_RECEIVER, new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int code, Bundle data) {
						result.add(code);
					}
				});
		ServiceController<? extends AbstractSyncService> service = Robolectric.buildService(cls, intent);
		// create() followed by startCommand with flags 0 and start id 1 delivers the intent the
		// way a system start would.
		service.create().startCommand(0, 1);
		// If no code comes within 30 seconds, poll returns null and the int cast throws
		// NullPointerException, so a hung service still fails the test.
		assertEquals(AbstractSyncService.STATUS_RUNNING, (int) result.poll(30, TimeUnit.SECONDS));
		assertEquals(AbstractSyncService.STATUS_FINISHED, (int) result.poll(30, TimeUnit.SECONDS));
		// Runs work posted to the main Looper during the sync, so callers see its effects without
		// idling themselves.
		ShadowLooper.idleMainLooper();
	}

	/** Polls, running posted work, until the value is the expected one. */
	static <T> void waitFor(T expected, Supplier<T> actual) throws InterruptedException {
		TestSupport.poll(() -> expected.equals(actual.get()));
		// Read once more so that, if polling gave up, the failure shows the expected value next to
		// the last one seen.
		assertEquals(expected, actual.get());
	}

	/** The shown texts of each list row, rows ended by "|". */
	static String rows(ListView list, int... ids) {
		StringBuilder sb = new StringBuilder();
		// The adapter check makes rows() return "" while the list has no adapter yet, and waitFor
		// simply polls past that.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A fresh row comes from getView each time, so the texts reflect the current
			// preferences and data rather than a recycled view.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : ids) {
				View v = row.findViewById(id);
				boolean shown = true;
				// A view counts as shown only if it and every parent up to the row are VISIBLE.
				// For example, a header whose container is GONE adds nothing, leaving just the
				// title and "|".
				for (View p = v; p != row; p = (View) p.getParent()) {
					shown &= p.getVisibility() == View.VISIBLE;
				}
				// Each shown text is followed by a space, so a row with no header gives "随手记 |".
				sb.append(shown ? ((TextView) v).getText() + " " : "");
			}
			sb.append('|');
		}
		return sb.toString();
	}

	static ListView listOf(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Reads one int column of the InfoTable row with this cid. The row is expected to exist, and
	 * the cursor is closed before the value is returned.
	 */
	private static int infoInt(String column, long cid) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				GalnoviaContract.InfoTable.CONTENT_URI, new String[] { column }, "cid=?",
				new String[] { String.valueOf(cid) }, null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	/**
	 * Opens the view-as chooser and taps item which. The tests show that 0 groups by month, 1 by
	 * directory and 2 by source.
	 */
	private static void viewAs(Activity list, int which) {
		list.findViewById(R.id.btn_viewas).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/**
	 * Returns null when the resolver hands back no stream, which the detail test reads as the file
	 * not being available yet. Otherwise it returns the whole page decoded as UTF-8.
	 */
	private static String page(ContentResolver resolver, String url) throws Exception {
		try (InputStream in = resolver.openInputStream(Uri.parse(url))) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void listShowsNotesByMonthAndDeletesOne() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button2)).setChecked(true);
		// Checking radio_button2 switched MainActivity to the list tab. launch starts the activity
		// behind that tab so its views can be read.
		final Activity tab = AppHost.launch(AppHost.currentTabIntent(main.getTabHost()));
		final ListView list = listOf(tab);
		final int[] ids = { R.id.header_text, R.id.header_count_text, R.id.info_item_title,
				R.id.info_item_abstract, R.id.info_item_from };
		// Before anything is hidden, each row shows its title, abstract and source. Only the first
		// row carries the month header and its count of 3.
		waitFor("November 2023 3 随手记 没有文件的便签。 PC网页版 |新的传感器 一块更小的芯片。 安卓手机客户端 "
				+ "|云摘入门 把看到的好文章摘进自己的云端。 安卓手机客户端 |", () -> rows(list, ids));

		// With set_10 false the abstract and source lines are hidden. rows() rebuilds every row,
		// so the change shows without waiting.
		PreferenceManager.getDefaultSharedPreferences(tab).edit().putBoolean("set_10", false).commit();
		assertEquals("November 2023 3 随手记 |新的传感器 |云摘入门 |", rows(list, HEAD_TITLE));

		// long press on 云摘入门, then the context menu's delete
		tab.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Measured and laid out at 480 by 800 so the list has child views. showContextMenuForChild
		// needs the third child, 云摘入门, to exist.
		tab.getWindow().getDecorView().layout(0, 0, 480, 800);
		assertTrue(list.showContextMenuForChild(list.getChildAt(2)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除信息", shadowOf(menu).getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// The deleted note leaves the list and the group count drops from 3 to 2. Its row stays in
		// the provider with delete_flag 2 until a sync.
		waitFor("November 2023 2 随手记 |新的传感器 |", () -> rows(list, HEAD_TITLE));
		assertEquals(2, infoInt("delete_flag", 5001));

		// the next sync deletes it on the server, and the one after brings the server's flag back
		sync(GalnoviaSyncService.class, new Intent());
		// dirty_flag 0 shows that the first sync sent the delete.
		assertEquals(0, infoInt("dirty_flag", 5001));
		sync(GalnoviaSyncService.class, new Intent());
		assertEquals(1, infoInt("delete_flag", 5001));

		// Back on the tab goes through MainActivity to the home tab. Idling runs what the press
		// posted before the tag is read.
		tab.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals("home_tab", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void viewAsGroupsByDateDirectoryAndSource() throws Exception {
		// The controller is kept so the activity can be paused and resumed later.
		ActivityController<InfoListActivity> controller = Robolectric.buildActivity(InfoListActivity.class).setup();
		final Activity tab = controller.get();
		final ListView list = listOf(tab);
		String byDate = "November 2023 3 随手记 |新的传感器 |云摘入门 |";
		waitFor(byDate, () -> rows(list, HEAD_TITLE));

		viewAs(tab, 1);
		// Grouped by directory, each group holds one note, so every header count is 1.
		String byDirectory = "科技 1 新的传感器 |读书笔记 1 云摘入门 |默认目录 1 随手记 |";
		waitFor(byDirectory, () -> rows(list, HEAD_TITLE));
		// back from a note: the list reloads in the order of the grouping chosen
		final CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		// The current cursor is kept to detect, by identity, when the list swaps in a new one.
		final Cursor shown = adapter.getCursor();
		controller.pause().resume();
		// Compared by reference, because equal contents alone would not prove that a reload
		// happened.
		TestSupport.await(() -> adapter.getCursor() != shown);
		assertEquals(byDirectory, rows(list, HEAD_TITLE));
		// ... and when a note changes
		final Cursor resumed = adapter.getCursor();
		ContentValues shared = new ContentValues();
		shared.put("share_flag", 1);
		// Changing share_flag of cid 5001 through the provider is enough for the list to load a
		// new cursor, and that cursor must keep the directory order.
		tab.getContentResolver().update(GalnoviaContract.InfoTable.CONTENT_URI, shared, "cid=5001", null);
		TestSupport.await(() -> adapter.getCursor() != resumed);
		assertEquals(byDirectory, rows(list, HEAD_TITLE));
		viewAs(tab, 2);
		// Grouped by source, 随手记 stands alone under PC网页版. The other two sit under 安卓手机客户端, with
		// the header on the first of them only.
		waitFor("PC网页版 1 随手记 |安卓手机客户端 2 新的传感器 |云摘入门 |", () -> rows(list, HEAD_TITLE));
		viewAs(tab, 0);
		waitFor(byDate, () -> rows(list, HEAD_TITLE));
	}

	@Test
	public void detailShowsNoteFetchesItsFileAndShares() throws Exception {
		final Activity tab = Robolectric.buildActivity(InfoListActivity.class).setup().get();
		final ListView list = listOf(tab);
		// A boxed 3 is compared with the adapter count, waiting until all three seed notes are
		// listed.
		waitFor(3, () -> list.getAdapter().getCount());
		// Position 2 is 云摘入门. The click starts InfoDetailActivity with the note's cid and its fid
		// as extras.
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		Intent open = shadowOf(tab).getNextStartedActivity();
		assertEquals(5001, open.getLongExtra("cid", 0));
		// Built through a controller so it can be paused, resumed and recreated below.
		ActivityController<InfoDetailActivity> shown = Robolectric.buildActivity(InfoDetailActivity.class, open).setup();
		Activity detail = shown.get();
		assertEquals("云摘入门", ((TextView) detail.findViewById(R.id.info_title)).getText().toString());
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog stays up while the note's main file is not yet local.
		assertTrue(loading.isShowing());

		// the page the WebView loads is the provider's: the main file is fetched first
		String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(GalnoviaContract.FileTable.buildFileUri(open.getStringExtra("fid")).toString(), url);
		// The page is null before the fetch, because the provider has no content for the file yet.
		// The detail has meanwhile started GalnoviaSyncFileService to get it.
		assertNull(page(detail.getContentResolver(), url));
		Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GalnoviaSyncFileService.class.getName(), fetch.getComponent().getClassName());
		// Runs the fetch intent the detail started, with the status receiver added, and waits for
		// it to finish.
		sync(GalnoviaSyncFileService.class, fetch);
		String html = page(detail.getContentResolver(), url);
		// The page now holds the note's text followed by its picture as an img tag.
		assertTrue(html, html.contains("把看到的好文章摘进自己的云端。</div><img  type=\"image/png\"  "
				+ "src=\"B357A19C87624C7C4D131AEEB4AE677F\" />"));
		ShadowLooper.idleMainLooper();
		// Once the posted work runs, the detail closes its loading dialog.
		assertFalse(loading.isShowing());

		detail.findViewById(R.id.info_share).performClick();
		// Item 0 of the share chooser is SMS, and the message ends with the note's cid.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").endsWith("&cid=5001"));
		// back from another screen the page runs again; turned, the page is kept
		WebView web = (WebView) detail.findViewById(R.id.webview);
		shown.pause().resume();
		assertTrue(shadowOf(web).wasOnResumeCalled());
		shadowOf(web).pushEntryToHistory(url); // the loaded page, as a device's WebView lists it
		// recreate builds a new activity and a new WebView, which must report the same URL as
		// before.
		detail = shown.recreate().get();
		assertEquals(url, ((WebView) detail.findViewById(R.id.webview)).getUrl());
		detail.onBackPressed();
		assertTrue(detail.isFinishing());

		// a note without a file: the provider's failure shows in the loading dialog
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// The row clicked above is 随手记, the note whose abstract says it has no file. Its detail is
		// launched from the started intent.
		detail = AppHost.launch(shadowOf(tab).getNextStartedActivity());
		// The latest dialog is the detail's loading ProgressDialog, and its message is checked
		// after the failure.
		ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
		url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
		assertNull(page(detail.getContentResolver(), url));
		ShadowLooper.idleMainLooper();
		// The dialog stays showing, with the error text in place of the loading text.
		assertTrue(failed.isShowing());
		assertEquals("获取信息出错(查询信息记录失败)", shadowOf(failed).getMessage().toString());
		// ... and a refetch of the note's file list runs; let it end while the server is up
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in order. This empty task therefore completes
		// only after the refetch queued before it, and so before tearDown stops the server. get
		// throws TimeoutException after 30 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(30, TimeUnit.SECONDS);
	}
}
