/*
 * Runs GalnoviaSyncService in Robolectric against a CloudServer, handing it a
 * DetachableResultReceiver in the same extra the app's screens use. Each sync() call runs one pass
 * on the test thread and records every result code and its error text. The tests then read the
 * content provider's tables through count() and value(). Three scenarios are covered: a first pull
 * that fills the account and a second pull that changes nothing; local new notes and deletions
 * sent up and then pulled back; and a paged pull that fails partway. Per the assertions, a pass
 * reports 1 then 3 when it succeeds and 1 then 2 when it fails.
 */
package com.galnovia.yunzhai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiGetFile;
import com.galnovia.yunzhai.provider.GalnoviaContract.DirTable;
import com.galnovia.yunzhai.provider.GalnoviaContract.FileTable;
import com.galnovia.yunzhai.provider.GalnoviaContract.InfoTable;
import com.galnovia.yunzhai.provider.GalnoviaContract.InfoTagTable;
import com.galnovia.yunzhai.provider.GalnoviaContract.TagTable;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.DSMLBuilder;
import com.galnovia.yunzhai.util.DetachableResultReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import yunzhaistub.CloudServer;

/** GalnoviaSyncService against the stand-in server, started as InfoHomeActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class GalnoviaSyncServiceTest {
	private CloudServer server;
	private YunzhaiProApplication app;
	private ContentResolver resolver;
	/**
	 * Never cleared within a test, so each assertion lists the whole history; two clean passes
	 * give [1, 3, 1, 3].
	 */
	private final List<Integer> codes = new ArrayList<Integer>();
	/**
	 * Overwritten by every result, with null when the bundle has no EXTRA_TEXT. The paging test
	 * resets it before a pass to prove the pass sets it again.
	 */
	private String errorText;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		app = YunzhaiProApplication.getInstance();
		resolver = app.getContentResolver();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
	}

	/**
	 * The receiver's Handler is created on the test's main looper, so results posted through it
	 * only reach codes once idleMainLooper runs.
	 */
	private void sync() {
		DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler());
		receiver.setReceiver(new DetachableResultReceiver.IReceiver() {
			public void onReceiveResult(int resultCode, Bundle resultData) {
				codes.add(resultCode);
				errorText = resultData.getString(Intent.EXTRA_TEXT);
			}
		});
		Intent intent = new Intent(app, GalnoviaSyncService.class);
		intent.putExtra("com.galnovia.yunzhai.extra.STATUS_RECEIVER", receiver);
		Robolectric.buildService(GalnoviaSyncService.class, intent).create().get().onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A null selection counts all rows. The cursor is closed in finally even when getCount throws.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = resolver.query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Asserts exactly one row, with the selection as the failure message, so a missing or
	 * duplicated row fails and names its query. Gives null for a NULL column, which the local_path
	 * check for the main file relies on.
	 */
	private String value(Uri uri, String column, String selection) {
		Cursor c = resolver.query(uri, new String[] { column }, selection, null, null);
		try {
			assertEquals(selection, 1, c.getCount());
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void firstRunPullsTheAccountAndASecondPullsNothing() throws Exception {
		assertEquals(0, TestSupport.login("editor", "editor-pass"));
		sync();

		// One pass, two results: 1 and then 3.
		assertEquals(Arrays.asList(1, 3), codes);
		assertEquals(2, count(DirTable.CONTENT_URI, null));
		// Dir 12 is a level-2 child of dir 11.
		assertEquals("11", value(DirTable.CONTENT_URI, "pid", "did=12 AND name='科技' AND level=2"));
		assertEquals("22", value(TagTable.CONTENT_URI, "tid", "name='待读'"));
		assertEquals(3, count(InfoTable.CONTENT_URI, null));
		assertEquals("11", value(InfoTable.CONTENT_URI, "did", "cid=5001 AND title='云摘入门'"));
		assertEquals(3, count(InfoTagTable.CONTENT_URI, null));
		assertEquals(1, count(InfoTagTable.CONTENT_URI, "cid=5002 AND tid=21"));
		assertEquals(3, count(FileTable.CONTENT_URI, null));
		// After a full pull, the local sync number has caught up with the server's, which must be
		// above 0.
		long serverSyncNo = ApiContract.ClientContractInfo.server_sync_no;
		assertTrue(serverSyncNo > 0);
		assertEquals(serverSyncNo, ApiContract.ClientContractInfo.local_sync_no);
		// thumbnails (cidx 2) are fetched at once, main files only when opened
		assertNull(value(FileTable.CONTENT_URI, "local_path", "cid=5001 AND cidx=1"));
		File thumb = new File(value(FileTable.CONTENT_URI, "local_path", "cid=5001 AND cidx=2"));
		// The thumbnail on disk must be as long as its size column, compared as text.
		assertEquals(value(FileTable.CONTENT_URI, "size", "cidx=2"), String.valueOf(thumb.length()));

		ContentValues local = new ContentValues();
		local.put("name", "local");
		// A local rename of dir 11; the second pass finds nothing new on the server, so it must
		// leave the name and the sync number as they were.
		resolver.update(DirTable.CONTENT_URI, local, "did=11", null);
		sync();
		assertEquals(Arrays.asList(1, 3, 1, 3), codes);
		assertEquals("local", value(DirTable.CONTENT_URI, "name", "did=11"));
		assertEquals(serverSyncNo, ApiContract.ClientContractInfo.local_sync_no);
	}

	@Test
	public void dirtyNotesGoUpAndDeletionsReachTheServer() throws Exception {
		assertEquals(0, TestSupport.login("editor", "editor-pass"));
		sync();
		// a note saved the way InfoNewFragment saves one, under a temporary cid
		DSMLBuilder builder = new DSMLBuilder("7");
		String dsml = builder.createDsml("新便签", "正文");
		File doc = new File(app.getFilesDir(), "note.xml");
		Files.write(doc.toPath(), dsml.getBytes(StandardCharsets.UTF_8));
		builder.createFileEntry(DSMLBuilder.FILE_TYPE_DSML, doc.getPath());
		builder.runSync(app);
		// a pulled note deleted from the list, as InfoListAsSnippetFragment marks it
		ContentValues deleted = new ContentValues();
		// Delete flag 2 with dirty flag 1 is how a local deletion waits to go up. After the push
		// and the next pull, the server's copy comes back with delete flag 1.
		deleted.put("delete_flag", 2);
		deleted.put("dirty_flag", 1);
		resolver.update(InfoTable.CONTENT_URI, deleted, "cid=5003", null);

		sync();
		assertEquals(Arrays.asList(1, 3, 1, 3), codes);
		// The uploaded note is found by its title with the dirty flag cleared. Its cid must now be
		// above 5003, so the temporary cid was replaced.
		String cid = value(InfoTable.CONTENT_URI, "cid", "title='新便签' AND dirty_flag=0");
		assertTrue(Long.parseLong(cid) > 5003);
		String fid = value(FileTable.CONTENT_URI, "fid", "cid=" + cid + " AND cidx=1 AND dirty_flag=0");
		// The deletion was sent, so its dirty flag is back to 0.
		assertEquals("0", value(InfoTable.CONTENT_URI, "dirty_flag", "cid=5003"));

		// the next pull brings the server's side back: the same rows, and 5003 deleted there
		sync();
		assertEquals(Arrays.asList(1, 3, 1, 3, 1, 3), codes);
		// The pull must not add a second row for a note this client uploaded itself.
		assertEquals(1, count(InfoTable.CONTENT_URI, "cid=" + cid));
		assertEquals(1, count(FileTable.CONTENT_URI, "cid=" + cid));
		assertEquals("1", value(InfoTable.CONTENT_URI, "delete_flag", "cid=5003"));
		// Fetching the uploaded file back and comparing its text proves the note's bytes reached
		// the server whole.
		ApiGetFile get = new ApiGetFile(Long.parseLong(cid), 1, ByteUtils.hexStringToByteArray(fid), 0, doc.length());
		assertEquals(0, TestSupport.execute(get));
		assertEquals(dsml, new String(Files.readAllBytes(new File(get.local_path).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void pullPagesAndStopsAtTheFirstFailure() throws Exception {
		// Without a login, a pass still reports 1 and 3, and the first broadcast sent is
		// ACCESS_DENIED.
		sync();
		assertEquals(Arrays.asList(1, 3), codes);
		assertEquals("com.galnovia.yunzhai.action.ACCESS_DENIED",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		assertEquals(0, TestSupport.login("editor", "editor-pass"));
		// A page size of 1 makes each note its own request, so the server can be stopped between
		// pages. The property is cleared in finally so that later tests page normally.
		System.setProperty("yunzhai.pageSize", "1");
		// the server goes away once the first note has arrived
		resolver.registerContentObserver(InfoTable.CONTENT_URI, true, new ContentObserver(null) {
			public void onChange(boolean selfChange) {
				if (server != null) {
					server.stop();
					server = null;
				}
			}
		});
		try {
			sync();
		} finally {
			System.clearProperty("yunzhai.pageSize");
		}
		// The second pass fails, so it reports 2 in place of 3, and its error text is the
		// description of code -30.
		assertEquals(Arrays.asList(1, 3, 1, 2), codes);
		assertEquals(ApiContract.getErrorDescription(-30), errorText);
		// Dirs and tags came in full before the notes did. Only the first note page arrived, with
		// no tag links, and the local sync number stayed at 0.
		assertEquals(2, count(DirTable.CONTENT_URI, null));
		assertEquals(2, count(TagTable.CONTENT_URI, null));
		assertEquals(1, count(InfoTable.CONTENT_URI, null));
		assertEquals(0, count(InfoTagTable.CONTENT_URI, null));
		assertEquals(0, ApiContract.ClientContractInfo.local_sync_no);

		errorText = null;
		// With the server still gone, a further pass fails the same way and sets the same text.
		sync();
		assertEquals(Arrays.asList(1, 3, 1, 2, 1, 2), codes);
		assertEquals(ApiContract.getErrorDescription(-30), errorText);
	}
}
