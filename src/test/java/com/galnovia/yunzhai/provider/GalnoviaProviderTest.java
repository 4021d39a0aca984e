/*
 * Tests GalnoviaProvider through the app's ContentResolver, after TestSupport.resetApp. Queries
 * return null until a user is marked online. Inserting an existing key updates that row, and item
 * uris add their key to the caller's selection with AND. Each uid gets a DataStorage database file
 * of its own. Opening a file serves a stored copy, or starts a fetch service or a failure
 * broadcast when there is none. The login helper sets uid 42 and the online state directly, so no
 * server is involved.
 */
package com.galnovia.yunzhai.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.localcache.DataStorage;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.provider.GalnoviaContract.DirTable;
import com.galnovia.yunzhai.provider.GalnoviaContract.FileTable;
import com.galnovia.yunzhai.provider.GalnoviaContract.InfoTable;
import com.galnovia.yunzhai.provider.GalnoviaContract.InfoTagTable;
import com.galnovia.yunzhai.provider.GalnoviaContract.TagTable;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalnoviaProviderTest {
	private YunzhaiProApplication app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = TestSupport.resetApp();
		resolver = app.getContentResolver();
	}

	private void login() {
		// The provider answers only once a uid is set and the login state is online.
		ApiContract.ClientContractInfo.uid = 42;
		app.setLogin(YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN);
	}

	/**
	 * Arguments alternate column name and value. Each value is stored as its String.valueOf text,
	 * and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return v;
	}

	/**
	 * Returns the matching names sorted by name, each followed by ";", or "" when no row matches.
	 */
	private String names(Uri uri, String selection, String... args) {
		Cursor c = resolver.query(uri, new String[] { "name" }, selection, args, "name");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(';');
		}
		c.close();
		return sb.toString();
	}

	private int count(Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void insertOfAKeyUpdatesItsRowAndItemUrisSelectTheirRows() {
		assertNull(resolver.query(DirTable.CONTENT_URI, null, null, null, null));
		login();

		assertEquals(DirTable.buildDirUri("11"),
				resolver.insert(DirTable.CONTENT_URI, values("did", 11, "name", "a", "level", 1)));
		// Same did 11, so this updates the row. "b;c;" below shows one row for 11 holding the
		// newer name.
		resolver.insert(DirTable.CONTENT_URI, values("did", 11, "name", "b", "level", 1));
		resolver.insert(DirTable.CONTENT_URI, values("did", 12, "name", "c", "level", 2, "pid", 11));
		assertEquals("b;c;", names(DirTable.CONTENT_URI, null));
		// an item uri's selection and the caller's are joined with AND
		assertEquals("c;", names(DirTable.buildDirUri("12"), "pid=?", "11"));
		assertEquals("", names(DirTable.buildDirUri("12"), "pid=?", "0"));
		assertEquals(1, resolver.update(DirTable.buildDirUri("12"), values("name", "d"), null, null));
		// After deleting 11, only row 12 is left, renamed "d" by the update.
		assertEquals(1, resolver.delete(DirTable.buildDirUri("11"), null, null));
		assertEquals("d;", names(DirTable.CONTENT_URI, null));

		// a file row is keyed on fid and cid; its uri takes the fid in upper case
		assertEquals(FileTable.buildFileUri("AB12"),
				resolver.insert(FileTable.CONTENT_URI, values("fid", "AB12", "cid", 1, "size", 1)));
		// The same fid and cid update the first row to size 2. cid 2 adds a second row, so the
		// lowercase uri matches 2 rows and size=2 deletes both.
		resolver.insert(FileTable.CONTENT_URI, values("fid", "AB12", "cid", 1, "size", 2));
		resolver.insert(FileTable.CONTENT_URI, values("fid", "AB12", "cid", 2, "size", 2));
		assertEquals(2, count(FileTable.buildFileUri("ab12")));
		assertEquals(2, resolver.delete(FileTable.CONTENT_URI, "size=?", new String[] { "2" }));

		// a tag link is keyed on cid and tid; its item uri selects by tid
		resolver.insert(InfoTagTable.CONTENT_URI, values("cid", 5, "tid", 21));
		// A repeated cid and tid pair adds no row, so the count stays at 2.
		resolver.insert(InfoTagTable.CONTENT_URI, values("cid", 5, "tid", 21));
		resolver.insert(InfoTagTable.CONTENT_URI, values("cid", 5, "tid", 22));
		assertEquals(2, count(InfoTagTable.CONTENT_URI));
		assertEquals(1, count(InfoTagTable.buildInfoTagUri("22")));
		// a tag's and a directory's notes, and notes whose title holds the searched words
		resolver.insert(InfoTable.CONTENT_URI, values("cid", 5, "did", 12, "title", "看海"));
		resolver.insert(InfoTable.CONTENT_URI, values("cid", 6, "did", 12, "title", "登山"));
		assertEquals(1, count(Uri.withAppendedPath(TagTable.buildTagUri("21"), "info")));
		assertEquals(2, count(Uri.withAppendedPath(DirTable.buildDirUri("12"), "info")));
		// Of the titles "看海" and "登山", only the first contains the searched "海".
		assertEquals(1, count(Uri.withAppendedPath(Uri.parse("content://" + GalnoviaContract.AUTHORITY), "search/海")));

		app.setLogin(YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT);
		// Once the login state is no longer online, queries return null again.
		assertNull(resolver.query(DirTable.CONTENT_URI, null, null, null, null));
	}

	@Test
	public void eachUserHasADatabaseOfItsOwn() {
		DataStorage first = new DataStorage(app, "42");
		DataStorage second = new DataStorage(app, "43");
		assertTrue(first.getCurrentDB().getPath().endsWith("/42.db"));
		SQLiteDatabase db = second.getCurrentDB();
		assertTrue(db.getPath().endsWith("/43.db"));
		first.close();
		// Each DataStorage keeps its own connection, so closing the first leaves the second open.
		assertTrue(db.isOpen());
		second.close();
	}

	@Test
	public void openFileServesAStoredCopyAndFetchesAMissingOne() throws Exception {
		login();
		File copy = new File(app.getFilesDir(), "thumb");
		Files.write(copy.toPath(), new byte[] { 7, 8, 9 });
		resolver.insert(FileTable.CONTENT_URI, values("fid", "CD34", "cid", 3, "cidx", 2, "size", 3,
				"local_path", copy.getPath()));
		// The lowercase fid still finds the row, and its local copy's 3 bytes are served.
		try (InputStream in = resolver.openInputStream(FileTable.buildFileUri("cd34"))) {
			assertEquals(3, in.readAllBytes().length);
		}

		Files.write(copy.toPath(), new byte[0]);
		// With the local copy emptied, no descriptor is returned. A service is started with the
		// row's fid, cid and cidx instead.
		assertNull(resolver.openFileDescriptor(FileTable.buildFileUri("CD34"), "r"));
		Intent fetch = shadowOf(app).getNextStartedService();
		assertEquals("CD34", fetch.getStringExtra("fid"));
		assertEquals(3L, fetch.getLongExtra("cid", 0));
		assertEquals(2, fetch.getIntExtra("cidx", 0));

		// a note's main file is served as HTML, its picture tags made img tags, also one across
		// the 4096th character
		File page = new File(app.getFilesDir(), "page");
		String hash = "0123456789ABCDEF0123456789ABCDEF";
		// The 4090 x's put the tag at characters 4090 onward, so it runs past character 4096.
		String text = "x".repeat(4090) + "<ds-file type=\"image/png\" hash=\"" + hash + "\" />";
		Files.write(page.toPath(), text.getBytes(StandardCharsets.UTF_8));
		resolver.insert(FileTable.CONTENT_URI, values("fid", "AB78", "cid", 3, "cidx", 1, "size", text.length(),
				"local_path", page.getPath()));
		try (InputStream in = resolver.openInputStream(FileTable.buildFileUri("AB78"))) {
			// "ds-file" becomes "img" and the hash attribute becomes src, with the surrounding
			// spaces kept.
			assertEquals("x".repeat(4090) + "<img  type=\"image/png\"  src=\"" + hash + "\" />",
					new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// A fid with no row returns null and broadcasts OnGetFile with success 0 and that fid.
		assertNull(resolver.openFileDescriptor(FileTable.buildFileUri("EF56"), "r"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent result = sent.get(sent.size() - 1);
		assertEquals("com.galnovia.yunzhai.action.OnGetFile", result.getAction());
		assertEquals(0, result.getIntExtra("success", 1));
		assertEquals("EF56", result.getStringExtra("fid"));
	}
}
