/*
 * Writes notes in InfoNewActivity and follows them into the provider and up to the server. Each
 * test starts a CloudServer and logs in, but unlike the list tests no sync runs at setup, so new
 * notes stay local until a test calls InfoListActivityTest.sync. Pictures are real PNG files
 * written to the cache folder and handed back as the chooser's result by pick(). Saved notes are
 * checked through query() and text(). After a sync, assertServerGivesBack downloads each file with
 * ApiGetFile and compares it byte for byte with the local copy.
 */
package com.galnovia.yunzhai.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.TestSupport;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiGetFile;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.service.GalnoviaSyncService;
import com.galnovia.yunzhai.util.ByteUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import yunzhaihost.AppHost;
import yunzhaistub.CloudServer;

/** A new note written in InfoNewActivity, saved to the provider and uploaded by a sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture's thumbnails are real PNG and JPEG files
public class InfoNewActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		assertEquals(0, TestSupport.login("editor", "editor-pass"));
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(server);
	}

	/**
	 * Returns all columns, with FileTable rows ordered by cidx, positioned on the first row. It
	 * asserts that a row exists, so callers read the first row directly and walk the rest with
	 * do-while loops.
	 */
	private static Cursor query(Uri uri, String where) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null,
				uri.equals(GalnoviaContract.FileTable.CONTENT_URI) ? "cidx" : null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/**
	 * Joins the named columns with single spaces and trims the last one. A null column value
	 * becomes "null", since StringBuilder appends it that way.
	 */
	private static String text(Cursor c, String... columns) {
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			sb.append(c.getString(c.getColumnIndex(column))).append(' ');
		}
		return sb.toString().trim();
	}

	private static void type(Activity note, int id, String text) {
		((EditText) note.findViewById(id)).setText(text);
	}

	/** Picks a new picture of this size through the photo button's chooser. */
	private static void pick(Activity note, String name, int width) throws Exception {
		// A picture of the given width by 90 pixels, all black because a new BufferedImage starts
		// zeroed. It is saved as PNG so it decodes when attached.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ImageIO.write(new BufferedImage(width, 90, BufferedImage.TYPE_INT_RGB), "png", png);
		note.findViewById(R.id.imageView_attachment_photo).performClick();
		// The photo button starts a chooser for a result. Answering it with RESULT_OK and the
		// file's URI is how the activity receives the picked picture.
		IntentForResult pick = shadowOf(note).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	@Test
	public void notesWithPicturesAreSavedDirtyAndUploaded() throws Exception {
		Activity list = Robolectric.buildActivity(InfoListActivity.class).setup().get();
		list.findViewById(R.id.btn_new).performClick();
		// The list's new button starts InfoNewActivity, and launch brings it up.
		Activity note = AppHost.launch(shadowOf(list).getNextStartedActivity());
		assertTrue(note instanceof InfoNewActivity);
		type(note, R.id.new_info_title, "周末");
		type(note, R.id.new_info_content, "去看海。");
		pick(note, "sea.png", 120);
		pick(note, "hill.png", 160);
		ViewGroup strip = (ViewGroup) note.findViewById(R.id.attachment_scrollview);
		// Each picked picture adds one view to the strip's inner layout, so two picks give two
		// children.
		assertEquals(2, ((ViewGroup) strip.getChildAt(0)).getChildCount());
		// the gallery toggle shows both pictures
		note.findViewById(R.id.new_info_gallery).performClick();
		assertEquals(2, ((Gallery) note.findViewById(R.id.attachment_gallery)).getAdapter().getCount());
		note.findViewById(R.id.imageView_attachment_save).performClick();
		// Saving writes the note and finishes the activity.
		assertTrue(note.isFinishing());
		// ten more notes before one sync: each keeps a row of its own
		for (int i = 1; i <= 10; i++) {
			// Each of these is built directly and saved with text only, without pictures.
			Activity more = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
			type(more, R.id.new_info_title, "第" + i + "篇");
			type(more, R.id.new_info_content, "正文" + i);
			more.findViewById(R.id.imageView_attachment_save).performClick();
		}
		// Ten separate rows show that no save overwrote another.
		assertEquals(10, query(GalnoviaContract.InfoTable.CONTENT_URI, "title like '第%篇'").getCount());

		Cursor info = query(GalnoviaContract.InfoTable.CONTENT_URI, "title='周末'");
		// The abstract is the typed content, and dirty_flag 1 marks the note for upload. With its
		// two pictures the note has four file rows.
		assertEquals("去看海。 1 4", text(info, "abstract", "dirty_flag", "file_count"));
		long cid = info.getLong(info.getColumnIndex("cid"));
		Cursor files = query(GalnoviaContract.FileTable.CONTENT_URI, "cid=" + cid);
		assertEquals(4, files.getCount());
		// The first row by cidx is the note's page. Its local file holds the typed text followed
		// by a ds-file tag for a PNG picture.
		String dsml = new String(Files.readAllBytes(Paths.get(files.getString(files.getColumnIndex("local_path")))));
		assertTrue(dsml, dsml.contains("<div style=\"clear:both\">去看海。</div><div style=\"clear:both\"><ds-file "
				+ "type=\"image/png\" hash=\""));
		// Every file row is dirty before the sync.
		do {
			assertEquals(1, files.getInt(files.getColumnIndex("dirty_flag")));
		} while (files.moveToNext());

		InfoListActivityTest.sync(GalnoviaSyncService.class, new Intent());
		info = query(GalnoviaContract.InfoTable.CONTENT_URI, "title='周末'");
		// Re-read after the sync, dirty_flag 0 and a cid above 5003 show that the server accepted
		// the note and gave it a cid of its own.
		assertEquals(0, info.getInt(info.getColumnIndex("dirty_flag")));
		cid = info.getLong(info.getColumnIndex("cid"));
		assertTrue(cid > 5003);
		// the server now gives back each of the note's files as they were written
		files = query(GalnoviaContract.FileTable.CONTENT_URI, "cid=" + cid);
		// The same four files are found under the new cid.
		assertEquals(4, files.getCount());
		assertServerGivesBack(cid, files);
		// and each of the other notes is a note of its own on the server, with its own page
		info = query(GalnoviaContract.InfoTable.CONTENT_URI, "title like '第%篇' and dirty_flag=0 and cid>5003");
		// All ten notes are clean and carry server cids.
		assertEquals(10, info.getCount());
		do {
			cid = info.getLong(info.getColumnIndex("cid"));
			files = query(GalnoviaContract.FileTable.CONTENT_URI, "cid=" + cid);
			// A text-only note has just its page file.
			assertEquals(1, files.getCount());
			assertServerGivesBack(cid, files);
		} while (info.moveToNext());
	}

	/** Each file row, no longer dirty, comes back from the server under this cid as it was written. */
	private static void assertServerGivesBack(long cid, Cursor files) throws Exception {
		// Walks from the cursor's current row to the end, so callers pass the cursor on its first
		// row.
		do {
			assertEquals(0, files.getInt(files.getColumnIndex("dirty_flag")));
			// Asks the server for the file by cid, cidx and fid, with the fid turned from its hex
			// column into bytes. execute returning 0 means success.
			ApiGetFile get = new ApiGetFile(cid, files.getInt(files.getColumnIndex("cidx")),
					ByteUtils.hexStringToByteArray(files.getString(files.getColumnIndex("fid"))), 0, 0);
			assertEquals(0, TestSupport.execute(get));
			// The downloaded copy at get.local_path must equal the local file byte for byte.
			assertArrayEquals(Files.readAllBytes(Paths.get(files.getString(files.getColumnIndex("local_path")))),
					Files.readAllBytes(Paths.get(get.local_path)));
		} while (files.moveToNext());
	}

	@Test
	public void cameraWithoutATemporaryFolderTakesNothing() throws Exception {
		// A ResolveInfo for video capture makes a camera activity resolvable. The temporary folder
		// is then the only reason left for the button to start nothing.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
		Activity note = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
		// a file stands where the temporary folder should be
		File tmp = new File(YunzhaiProApplication.getInstance().getTempCache().getDataPath());
		// delete succeeds only on an existing file or an empty folder. createNewFile then leaves a
		// plain file at the folder's path.
		assertTrue(tmp.delete() && tmp.createNewFile());
		note.findViewById(R.id.imageView_attachment_video).performClick();
		// No capture is started when the folder cannot be used.
		assertNull(shadowOf(note).getNextStartedActivityForResult());
	}

	@Test
	public void aPictureThatDoesNotDecodeIsSavedWithoutItsSize() throws Exception {
		Activity note = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
		type(note, R.id.new_info_title, "坏图");
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
		// Bytes that no image decoder accepts, saved under a .png name.
		Files.write(broken.toPath(), "not a picture".getBytes());
		note.findViewById(R.id.imageView_attachment_photo).performClick();
		IntentForResult pick = shadowOf(note).getNextStartedActivityForResult();
		// Returned as the picked picture, exactly as a real one would be.
		shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
		note.findViewById(R.id.imageView_attachment_save).performClick();
		assertTrue(note.isFinishing());
		Cursor info = query(GalnoviaContract.InfoTable.CONTENT_URI, "title='坏图'");
		// The query takes rows with cidx 100 or more, which here is the row of the picked picture.
		Cursor picture = query(GalnoviaContract.FileTable.CONTENT_URI,
				"cidx>=100 and cid=" + info.getLong(info.getColumnIndex("cid")));
		// The picture keeps its own path, and its width and height are saved as 0 because it could
		// not be decoded.
		assertEquals(broken.getPath() + " 0 0", text(picture, "local_path", "width", "height"));
	}

	@Test
	public void backAsksToSaveAndAnUntitledNoteGetsTheDefaultTitle() throws Exception {
		Activity note = Robolectric.buildActivity(InfoNewActivity.class).setup().get();
		// An untouched note closes on back without asking.
		note.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(note.isFinishing());

		// turned after typing: back still asks
		ActivityController<InfoNewActivity> turned = Robolectric.buildActivity(InfoNewActivity.class).setup();
		// Text typed before recreate must survive it, so back still sees unsaved content.
		type(turned.get(), R.id.new_info_content, "只有正文");
		note = turned.recreate().get();
		note.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("信息内容未保存，是否立刻保存？", shadowOf(ask).getMessage().toString());
		assertFalse(note.isFinishing());
		// The positive button saves. Idling runs the work posted by the save before finishing is
		// checked.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(note.isFinishing());
		Cursor info = query(GalnoviaContract.InfoTable.CONTENT_URI, "abstract='只有正文'");
		// With no title typed, the note takes the note_no_title string and is marked dirty for
		// upload.
		assertEquals(note.getString(R.string.note_no_title) + " 1", text(info, "title", "dirty_flag"));
	}
}
