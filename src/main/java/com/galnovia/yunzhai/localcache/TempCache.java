/*
 * File cache rooted in a tmp_cache subdirectory; the slashes around the name collapse when File
 * normalizes the path.
 */
package com.galnovia.yunzhai.localcache;

import android.content.Context;

public class TempCache extends BaseFileCache {
	
	public TempCache(Context context, String id){
		super(context,id);
	}
	
	@Override
	protected String getDataType() {
		return "/tmp_cache/";
	}
}
