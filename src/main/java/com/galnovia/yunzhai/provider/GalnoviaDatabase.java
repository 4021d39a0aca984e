/*
 * Sets up and maintains one SQLite database file per user through Android's SQLiteOpenHelper. The
 * constructor only fixes the file path and schema version. The helper calls onCreate the first
 * time that file is opened, and onUpgrade when the file's stored version is lower than
 * DATABASE_VERSION. onCreate builds eight tables and their indexes, two of those index statements
 * coming from GalnoviaContract. onUpgrade drops all eight tables and calls onCreate again, so an
 * upgrade keeps the schema in step but discards every stored row.
 */
package com.galnovia.yunzhai.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.util.L;

import java.io.File;

public class GalnoviaDatabase extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next open of any existing user file run onUpgrade, which
     * empties all tables. A file whose stored version is higher than this value goes to
     * SQLiteOpenHelper's default onDowngrade, which throws instead of opening.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * The file name is the store directory, a separator and the uid plus ".db". For example, uid
     * "42" under store directory D gives D/42.db, so each uid gets a separate database. A null uid
     * is concatenated as the text "null". Nothing is opened here; SQLiteOpenHelper opens or
     * creates the file on the first getReadableDatabase or getWritableDatabase call.
     */
    public GalnoviaDatabase(Context context, String uid) {
        super(context, YunzhaiProApplication.getInstance().getStoreDir()
                + File.separatorChar + uid + ".db", null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction. If any statement throws, the tables made so
     * far are rolled back and the version is not recorded, so the next open runs onCreate again
     * from scratch.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        L.d(this, "onCreate");
        // Seven of the eight tables (all but users) begin with the same seven columns: _id,
        // sync_num, dirty_flag, delete_flag and the three dates. Each of those six non-key columns
        // defaults to 0 when an insert omits it. name is NOT NULL with no default, so every tag
        // insert must supply it.
        db.execSQL("CREATE TABLE tag("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sync_num INTEGER DEFAULT 0, "
                + "dirty_flag INTEGER DEFAULT 0, "
                + "delete_flag INTEGER DEFAULT 0, "
                + "create_date INTEGER DEFAULT 0, "
                + "update_date INTEGER DEFAULT 0,"
                + "delete_date INTEGER DEFAULT 0,"
                + "tid INTEGER DEFAULT 0, "
                + "name TEXT NOT NULL, "
                + "info_count INTEGER DEFAULT 0);");
        // The index is not UNIQUE, so several tag rows may share one tid.
        db.execSQL("CREATE INDEX tag_tid_idx ON tag (tid);");
        // name and level are both NOT NULL without a default, so a dir insert that omits either
        // fails with a constraint error. The leading spaces inside some column fragments are
        // ignored by SQL.
        db.execSQL("CREATE TABLE dir("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sync_num INTEGER DEFAULT 0, "
                + "dirty_flag INTEGER DEFAULT 0, "
                + "delete_flag INTEGER DEFAULT 0, "
                + "create_date INTEGER DEFAULT 0, "
                + "update_date INTEGER DEFAULT 0, "
                + "delete_date INTEGER DEFAULT 0, "
                + "did INTEGER DEFAULT 0, "
                + "name TEXT NOT NULL, "
                + "pid INTEGER DEFAULT 0, "
                + "level INTEGER NOT NULL, "
                + "dir_count INTEGER DEFAULT 0, "
                + "info_count INTEGER DEFAULT 0, "
                + "total_size INTEGER DEFAULT 0, "
                + " current_flag INTEGER DEFAULT 0, "
                + "default_flag INTEGER DEFAULT 0,"
                + " fold_flag INTEGER DEFAULT 0"
                + ");"
        );
        // The index is not UNIQUE, so duplicate did values are accepted.
        db.execSQL("CREATE INDEX dir_did_idx ON dir (did);");
        // cid is NOT NULL but defaults to 0, so an insert that omits cid stores 0 rather than
        // failing. create_term_time and update_term_time default to NULL, unlike the other integer
        // columns, which default to 0.
        db.execSQL("CREATE TABLE info("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sync_num INTEGER DEFAULT 0, "
                + "dirty_flag INTEGER DEFAULT 0, "
                + "delete_flag INTEGER DEFAULT 0, "
                + "create_date INTEGER DEFAULT 0, "
                + "update_date INTEGER DEFAULT 0, "
                + "delete_date INTEGER DEFAULT 0, "
                + " brief_flag INTEGER DEFAULT 0, "
                + " cid INTEGER NOT NULL DEFAULT 0, "
                + " did INTEGER DEFAULT 0, "
                + " tag_count INTEGER DEFAULT 0, "
                + "  title TEXT DEFAULT NULL, "
                + " author TEXT DEFAULT NULL, "
                + " abstract TEXT DEFAULT NULL, "
                + " thumbnail TEXT DEFAULT NULL, "
                + " share_flag INTEGER DEFAULT 0, "
                + " share_date INTEGER DEFAULT 0, "
                + " create_term_id INTEGER DEFAULT 0, "
                + " create_term_class INTEGER DEFAULT 0, "
                + " create_term_type INTEGER DEFAULT 0, "
                + " create_term_version INTEGER DEFAULT 0,"
                + " create_term_time INTEGER DEFAULT NULL,"
                + " create_term_ip TEXT DEFAULT NULL, "
                + " update_term_id INTEGER DEFAULT 0, "
                + " update_term_class INTEGER DEFAULT 0, "
                + " update_term_type INTEGER DEFAULT 0, "
                + " update_term_version INTEGER DEFAULT 0,"
                + " update_term_time INTEGER DEFAULT NULL, "
                + " update_term_ip TEXT DEFAULT NULL,  "
                + " src_type INTEGER DEFAULT 0, "
                + " src_url TEXT DEFAULT NULL,"
                + " src_uid INTEGER NOT NULL DEFAULT 0,"
                + " src_uname TEXT DEFAULT NULL,"
                + " src_cid INTEGER NOT NULL DEFAULT 0,"
                + " src_app_desc TEXT DEFAULT NULL, "
                + " latitude INTEGER DEFAULT 0, "
                + " longitude INTEGER DEFAULT 0, "
                + " altitude INTEGER DEFAULT 0, "
                + " location TEXT DEFAULT NULL,"
                + " fid TEXT DEFAULT NULL, "
                + " mid INTEGER DEFAULT 0, "
                + " size INTEGER DEFAULT 0, "
                + " word_count INTEGER DEFAULT 0,"
                + " word_zh_count INTEGER DEFAULT 0,"
                + " word_en_count INTEGER DEFAULT 0,"
                + " file_count INTEGER DEFAULT 0, "
                + " total_size INTEGER DEFAULT 0"
                + ");"
        );
        // The index is not UNIQUE, so several info rows may carry the same cid.
        db.execSQL("CREATE INDEX info_cid_idx ON info (cid);");
        // Unlike info, cid here has NOT NULL and no default, and fid is NOT NULL as well, so a
        // file insert must give both.
        db.execSQL("CREATE TABLE file("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sync_num INTEGER DEFAULT 0, "
                + "dirty_flag INTEGER DEFAULT 0, "
                + "delete_flag INTEGER DEFAULT 0, "
                + "create_date INTEGER DEFAULT 0, "
                + "update_date INTEGER DEFAULT 0, "
                + "delete_date INTEGER DEFAULT 0, "
                + "brief_flag INTEGER DEFAULT 0, "
                + "cid INTEGER NOT NULL, "
                + " cidx INTEGER DEFAULT 0, "
                + "  fid TEXT NOT NULL, "
                + " mime TEXT DEFAULT NULL, "
                + " mid INTEGER DEFAULT 0, "
                + " size INTEGER DEFAULT 0, "
                + " attach_flag INTEGER DEFAULT 0, "
                + " word_count INTEGER DEFAULT 0, "
                + "  width INTEGER DEFAULT 0, "
                + " height INTEGER DEFAULT 0, "
                + "  duration INTEGER DEFAULT 0, "
                + " audio_codec INTEGER DEFAULT 0, "
                + " video_codec INTEGER DEFAULT 0, "
                + "  coderate INTEGER DEFAULT 0, "
                + " audio_coderate INTEGER DEFAULT 0, "
                + " video_coderate INTEGER DEFAULT 0, "
                + "  vfps INTEGER DEFAULT 0, "
                + " title TEXT DEFAULT NULL, "
                + " file_name TEXT DEFAULT NULL, "
                + " src_url TEXT DEFAULT NULL, "
                + " creator TEXT DEFAULT NULL ,"
                + "local_path TEXT DEFAULT NULL"
                + ");"
        );
        // This statement comes from GalnoviaContract, so it must name this table and one of its
        // columns. Index names share one namespace across the whole database.
        db.execSQL(GalnoviaContract.FileTable.FILE_FID_IDX);
        // fid and local_path are both required. The other non-key columns fall back to 0 when
        // omitted.
        db.execSQL("CREATE TABLE media("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sync_num INTEGER DEFAULT 0, "
                + "dirty_flag INTEGER DEFAULT 0, "
                + "delete_flag INTEGER DEFAULT 0, "
                + "create_date INTEGER DEFAULT 0, "
                + "update_date INTEGER DEFAULT 0, "
                + "delete_date INTEGER DEFAULT 0, "
                + " fid TEXT NOT NULL, "
                + " mid INTEGER DEFAULT 0, "
                + " size INTEGER DEFAULT 0,"
                + " local_path TEXT NOT NULL"
                + ");"
        );
        // The index is not UNIQUE, so one fid may map to several media rows.
        db.execSQL("CREATE INDEX media_fid_idx ON media (fid);");
        // Each row pairs one tid with one cid, and both are required. No uniqueness constraint
        // exists, so the same pair can be inserted more than once.
        db.execSQL("CREATE TABLE info_tag("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " sync_num INTEGER DEFAULT 0, "
                + " dirty_flag INTEGER DEFAULT 0, "
                + " delete_flag INTEGER DEFAULT 0, "
                + "create_date INTEGER DEFAULT 0, "
                + " update_date INTEGER DEFAULT 0, "
                + " delete_date INTEGER DEFAULT 0, "
                + " tid INTEGER NOT NULL,"
                + " cid INTEGER NOT NULL "
                + ");");
        // This statement comes from GalnoviaContract and must match the info_tag columns defined
        // just above.
        db.execSQL(GalnoviaContract.InfoTagTable.INFOTAG_TID_IDX);
        // Only this table lacks the sync and date columns the others share. username and passwd
        // are required, and passwd is stored exactly as the insert supplies it.
        db.execSQL("CREATE TABLE  users  (  "
                + "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "   "
                + " create_time  INTEGER DEFAULT 0,    "
                + "username  TEXT NOT NULL,    "
                + "passwd  TEXT NOT NULL,   "
                + " uid  INTEGER DEFAULT 0,    "
                + "tid  INTEGER DEFAULT 0,    "
                + "session_id  INTEGER DEFAULT 0,    "
                + "local_sync_no  INTEGER DEFAULT 0);");
        // The columns repeat those of info except that src_uid, src_uname and src_cid are absent.
        // An insert built from all of an info row's columns would therefore fail on those three
        // names.
        db.execSQL("CREATE TABLE favoriteinfo("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sync_num INTEGER DEFAULT 0, "
                + "dirty_flag INTEGER DEFAULT 0, "
                + "delete_flag INTEGER DEFAULT 0, "
                + "create_date INTEGER DEFAULT 0, "
                + "update_date INTEGER DEFAULT 0, "
                + "delete_date INTEGER DEFAULT 0, "
                + " brief_flag INTEGER DEFAULT 0, "
                + " cid INTEGER NOT NULL DEFAULT 0, "
                + " did INTEGER DEFAULT 0, "
                + " tag_count INTEGER DEFAULT 0, "
                + "  title TEXT DEFAULT NULL, "
                + " author TEXT DEFAULT NULL, "
                + " abstract TEXT DEFAULT NULL, "
                + " thumbnail TEXT DEFAULT NULL, "
                + " share_flag INTEGER DEFAULT 0, "
                + " share_date INTEGER DEFAULT 0, "
                + " create_term_id INTEGER DEFAULT 0, "
                + " create_term_class INTEGER DEFAULT 0, "
                + " create_term_type INTEGER DEFAULT 0, "
                + " create_term_version INTEGER DEFAULT 0,"
                + " create_term_time INTEGER DEFAULT NULL,"
                + " create_term_ip TEXT DEFAULT NULL, "
                + " update_term_id INTEGER DEFAULT 0, "
                + " update_term_class INTEGER DEFAULT 0, "
                + " update_term_type INTEGER DEFAULT 0, "
                + " update_term_version INTEGER DEFAULT 0,"
                + " update_term_time INTEGER DEFAULT NULL, "
                + " update_term_ip TEXT DEFAULT NULL,  "
                + " src_type INTEGER DEFAULT 0, "
                + " src_url TEXT DEFAULT NULL, "
                + " src_app_desc TEXT DEFAULT NULL, "
                + " latitude INTEGER DEFAULT 0, "
                + " longitude INTEGER DEFAULT 0, "
                + " altitude INTEGER DEFAULT 0, "
                + " location TEXT DEFAULT NULL,"
                + " fid TEXT DEFAULT NULL, "
                + " mid INTEGER DEFAULT 0, "
                + " size INTEGER DEFAULT 0, "
                + " word_count INTEGER DEFAULT 0,"
                + " word_zh_count INTEGER DEFAULT 0,"
                + " word_en_count INTEGER DEFAULT 0,"
                + " file_count INTEGER DEFAULT 0, "
                + " total_size INTEGER DEFAULT 0"
                + ");"
        );
        // The index is not UNIQUE, so duplicate cid values are allowed.
        db.execSQL("CREATE INDEX favorite_info_cid_idx ON favoriteinfo (cid);");
    }

    /**
     * oldVersion and newVersion are not read, so an upgrade from any older version takes the same
     * drop-and-recreate path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        L.d(this, "onUpgrade");
        // No foreign keys are declared, so the drop order does not matter. IF EXISTS lets the
        // upgrade pass even when a file lacks one of these tables. SQLite drops a table's indexes
        // with it, so the plain CREATE INDEX statements in onCreate do not hit existing names.
        db.execSQL("DROP TABLE IF EXISTS tag");
        db.execSQL("DROP TABLE IF EXISTS dir");
        db.execSQL("DROP TABLE IF EXISTS info");
        db.execSQL("DROP TABLE IF EXISTS file");
        db.execSQL("DROP TABLE IF EXISTS media");
        db.execSQL("DROP TABLE IF EXISTS info_tag");
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS favoriteinfo");
        // This rebuilds every table and index from the current definitions, inside the same
        // transaction SQLiteOpenHelper opened for the upgrade.
        onCreate(db);
        db.execSQL(" delete from users;");
    }
}
