/*
 * File cache whose entries live in a "cache" subdirectory of the per-user data path.
 */
package com.galnovia.yunzhai.localcache;

import android.content.Context;

public class BaseFileCache extends AbstractLocalCache {
	
	
	public BaseFileCache(Context context, String id){
		super(context,id);
	}
	
	@Override
	protected String getDataType() {
		return "cache";
	}
}
