/*
 * File cache rooted in a media_cache subdirectory; the slashes around the name collapse when File
 * normalizes the path.
 */
package com.galnovia.yunzhai.localcache;

import android.content.Context;

public class MediaCache extends BaseFileCache {
public MediaCache(Context context, String id){
	super(context,id);
}
	
	@Override
	protected String getDataType() {
		return "/media_cache/";
	}
}
