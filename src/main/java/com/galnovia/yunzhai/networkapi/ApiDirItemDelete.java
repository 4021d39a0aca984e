/*
 * Request that deletes one directory by id. The body is just the 4-byte item id, and the call
 * succeeds when the response status is zero.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiDirItemDelete extends ApiHttpRequest {

	public int req_itemid;
	
	public ApiDirItemDelete(int did){
		req_itemid = did;
	}
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_DELETE_DIR_ITEM;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
		
		ByteUtils.putInt(BodyBuffer, req_itemid);
    	
    	return BodyBuffer.toByteArray();
	}
	
	@Override
	public boolean parseResultBuffer(int status, ByteBuffer ResultBuffer) {
		boolean result = true;
	    // A nonzero status is logged and returned as false; nothing is read from the response body
	    // either way.
	    if( status != 0 ){
	    	L.d(this,"API failed:" + status);
	    	result =  false;
	    }
	    
		return result;
	}
	
	
	
	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}
	
}
