/*
 * Drives GalnoviaSyncFileService in Robolectric, one fetch per synchronous onHandleIntent call,
 * against a CloudServer started for each test. The test first runs GalnoviaSyncService so that
 * FileTable holds the server's file rows. It then opens a file with no local copy, which only
 * starts the fetch service, and runs the intent that was started. Results come back as OnGetFile
 * broadcasts, which lastResult() picks from the shadow's broadcast log. The checks cover the
 * stored bytes, the row's local_path and the extras of each result. They then cover a missing
 * file, a signed-out user and a file index other than 1, which reuse one intent in that order.
 */
package com.galnovia.yunzhai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiUserLogout;
import com.galnovia.yunzhai.provider.GalnoviaContract.FileTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yunzhaistub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class GalnoviaSyncFileServiceTest {
	private CloudServer server;
	private YunzhaiProApplication app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		app = YunzhaiProApplication.getInstance();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
	}

	/**
	 * Runs the fetch on the test thread, so the file is stored and its broadcast sent before this
	 * returns.
	 */
	private void fetch(Intent intent) throws Exception {
		Robolectric.buildService(GalnoviaSyncFileService.class, intent).create().get().onHandleIntent(intent);
	}

	/**
	 * Scans the broadcast log from its newest entry backwards, so the most recent OnGetFile wins
	 * and other actions such as ACCESS_DENIED are skipped. Gives null when no result was ever
	 * sent.
	 */
	private Intent lastResult() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("com.galnovia.yunzhai.action.OnGetFile".equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	@Test
	public void fetchStoresTheFileSetsItsPathAndReportsTheMainFile() throws Exception {
		assertEquals(0, TestSupport.login("editor", "editor-pass"));
		Intent sync = new Intent(app, GalnoviaSyncService.class);
		// The pull fills FileTable, and its fid and size for note 5001's main file (cidx 1) are
		// what the later checks compare against.
		Robolectric.buildService(GalnoviaSyncService.class, sync).create().get().onHandleIntent(sync);
		Cursor c = app.getContentResolver().query(FileTable.CONTENT_URI, new String[] { "fid", "size" },
				"cid=5001 AND cidx=1", null, null);
		c.moveToFirst();
		String fid = c.getString(0);
		long size = c.getLong(1);
		c.close();

		// opening a file with no local copy starts the fetch, as the note view does
		try {
			// The exception is expected and ignored; only its side effect, the fetch service it
			// starts, is checked.
			app.getContentResolver().openFileDescriptor(FileTable.buildFileUri(fid), "r");
		} catch (FileNotFoundException expected) {
		}
		// Takes the started intent off the shadow's queue so that fetch can run exactly what the
		// provider sent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GalnoviaSyncFileService.class.getName(), started.getComponent().getClassName());
		fetch(started);

		c = app.getContentResolver().query(FileTable.CONTENT_URI, new String[] { "local_path" },
				"fid=?", new String[] { fid }, null);
		c.moveToFirst();
		File path = new File(c.getString(0));
		byte[] stored = Files.readAllBytes(path.toPath());
		c.close();
		// the media cache gives the same path for the file's name within it
		assertEquals(path.getPath(), app.getMediaCache().getAbsolutePath(path.getParentFile().getName() + File.separator + path.getName()));
		// The downloaded length must equal the size column from the pull, and the text must hold
		// the note's known sentence.
		assertEquals(size, stored.length);
		assertTrue(new String(stored, StandardCharsets.UTF_8).contains("把看到的好文章摘进自己的云端。"));
		Intent result = lastResult();
		// The defaults of 0 make a missing success or cidx extra fail these checks.
		assertEquals(1, result.getIntExtra("success", 0));
		assertEquals(1, result.getIntExtra("cidx", 0));
		assertEquals(5001L, result.getLongExtra("cid", 0));
		assertEquals(fid, result.getStringExtra("fid"));

		// a file the server does not hold, then no account
		Intent missing = new Intent(app, GalnoviaSyncFileService.class);
		missing.putExtra("cid", 5003L);
		missing.putExtra("cidx", 1);
		missing.putExtra("fid", "00000000000000000000000000000000");
		missing.putExtra("size", 10L);
		fetch(missing);
		// A default of 1 means only an explicit 0 from the service passes.
		assertEquals(0, lastResult().getIntExtra("success", 1));
		assertEquals("信息文件不存在", lastResult().getStringExtra("errmsg"));
		// signed out as the More tab does, so the denial finds no saved password to log in again with
		assertEquals(0, TestSupport.execute(new ApiUserLogout()));
		app.setLogin(YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT);
		// The same intent is run again, now with the app signed out, so the error text changes to
		// the not-logged-in message.
		fetch(missing);
		assertEquals("当前用户未登录", lastResult().getStringExtra("errmsg"));
		// other files than the main one report nothing
		Intent previous = lastResult();
		missing.putExtra("cidx", 2);
		// Only broadcasts sent after this point, by the cidx 2 fetch, are searched for the denial.
		int before = shadowOf(app).getBroadcastIntents().size();
		fetch(missing);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The denial still goes out for a non-main file, even though no result broadcast does.
		assertTrue(IntStream.range(before, sent.size())
				.anyMatch(i -> "com.galnovia.yunzhai.action.ACCESS_DENIED".equals(sent.get(i).getAction())));
		assertSame(previous, lastResult());
	}
}
