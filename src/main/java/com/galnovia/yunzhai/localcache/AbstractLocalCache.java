/*
 * Builds per-user cache directories under the application's store directory. getDataPath joins the
 * store directory, the uid and the subclass's getDataType, creating each directory on demand, and
 * getAbsolutePath appends a file name to that path. The clear, delete and exist queries return
 * false here, and BaseFileCache, TempCache and MediaCache do not override them.
 */
package com.galnovia.yunzhai.localcache;

import android.content.Context;

import com.galnovia.yunzhai.YunzhaiProApplication;

import java.io.File;

public abstract class AbstractLocalCache {
	
	private YunzhaiProApplication mDxApp = null;
	private String uid = "";
	
	public AbstractLocalCache(Context context, String id){
		mDxApp = YunzhaiProApplication.getInstance();
		uid = id;
	}
	
	public boolean clearCache(){
		return false;
	}
	
	public boolean deleteCacheItem(String para){
		return false;
	}
	
	public boolean isExist(String fileName) {
		return false;
	}
	
	/**
	 * File normalizes the path, so S + "/7//tmp_cache//" comes back as S/7/tmp_cache; a failed
	 * mkdirs is ignored and the path is returned anyway.
	 */
	protected String getPathCreateIfNotExist(String directoryName) {
		File file = new File(directoryName);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		return file.getPath();
	}
	
	protected String getDxappCachePath() {
		return getPathCreateIfNotExist(mDxApp.getStoreDir());
	}
	
	public String getDataPath(){
		String path = getDxappCachePath() + File.separatorChar + uid + File.separatorChar +getDataType() + File.separatorChar;
		return getPathCreateIfNotExist(path);
	}
	
	public String getAbsolutePath(String fileName){
		return getDataPath()+File.separatorChar+fileName;
	}
	
	abstract protected String getDataType();
}
