/*
 * Holds the storage for one uid: a database and two caches, each created on first request through
 * the application instance rather than the passed context. open only logs. close releases the
 * database and clears the reference so that the next getCurrentDB reopens it, while the caches
 * stay alive.
 */
package com.galnovia.yunzhai.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.localcache.MediaCache;
import com.galnovia.yunzhai.localcache.TempCache;
import com.galnovia.yunzhai.util.L;

public class DataStorage
{
    private YunzhaiProApplication mDxApp;
    private SQLiteDatabase database = null;

    private TempCache mTempCache = null;
    private MediaCache mMediaCache = null;
    
    private String current_uid = "";
    
    public DataStorage(Context context, String uid)
    {
        L.d(this, "DataStorage");
        mDxApp = YunzhaiProApplication.getInstance();
        current_uid = uid;
    }

    public void open() throws SQLException
    {
        L.d(this, "open");
    }

    public void close()
    {
        L.d(this, "close");
        if (database != null)
        {
            database.close();
            database = null;
        }
    }
    
    public boolean clearCache() {
        boolean ret = getInfoCache().clearCache();
        // The non-short-circuit &= still clears the media cache when the info cache fails; true
        // followed by false yields false.
        ret &= getMediaCache().clearCache();
        
        return ret;
    }

    public SQLiteDatabase getCurrentDB()
    {
        if (database == null)
        {
            // The helper receives current_uid, and the writable handle it returns is kept until
            // close.
            GalnoviaDatabase dbHelper = new GalnoviaDatabase(this.mDxApp, current_uid);
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public TempCache getInfoCache()
    {
        if (mTempCache == null)
        {
            mTempCache = new TempCache(this.mDxApp, current_uid);
        }
        return mTempCache;
    }

    public MediaCache getMediaCache()
    {
        if (mMediaCache == null)
        {
            mMediaCache = new MediaCache(this.mDxApp, current_uid);
        }
        return mMediaCache;
    }
    
    

}
