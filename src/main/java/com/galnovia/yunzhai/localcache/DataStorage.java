/*
 * Per-user holder that lazily opens the user's SQLite database and the temp and media caches, each
 * created on its first getter call and reused after that. close releases only the database, and
 * the caches have no close step.
 */
package com.galnovia.yunzhai.localcache;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.provider.GalnoviaDatabase;
import com.galnovia.yunzhai.util.L;

public class DataStorage {
	
	public DataStorage(Context context, String id){
		L.d(this, "DataStorage");
		mDxApp = YunzhaiProApplication.getInstance();
		current_uid = id;
	}
	
	public void open() throws SQLException {
		L.d(this, "open");
	}
	
	public void close() {
		L.d(this, "close");
		if (database != null) {
			database.close();
			database = null;
		}
	}
	
	public boolean clearCache(){
		// The single & runs both clearCache calls even when the first returns false; with the
		// inherited implementations the result is false.
		return getTempCache().clearCache()&getMediaCache().clearCache();
	}
	
	public SQLiteDatabase getCurrentDB(){
		// After close sets database to null, the next call builds a new GalnoviaDatabase helper
		// and opens a writable database again for current_uid.
		if(database == null){
			GalnoviaDatabase openHelper = new GalnoviaDatabase(mDxApp,current_uid);
			database = openHelper.getWritableDatabase();
		}
		return database;
	}
	
	public TempCache getTempCache(){
		if(mTempCache == null){
			mTempCache = new TempCache(mDxApp,current_uid);
		}
		return mTempCache;
	}
	
	public MediaCache getMediaCache(){
		if(mMediaCache == null){
			mMediaCache = new MediaCache(mDxApp,current_uid);
		}
		return mMediaCache;
	}
	
	/**
	 * Each instance keeps its own: getCurrentDB opens it for this instance's uid, and close closes
	 * only this one.
	 */
	private SQLiteDatabase database = null;
	private YunzhaiProApplication mDxApp;
	
	private TempCache mTempCache = null;
	private MediaCache mMediaCache = null;
	private String current_uid = "";
}
