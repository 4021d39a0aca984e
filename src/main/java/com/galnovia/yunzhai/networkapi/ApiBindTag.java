/*
 * Request that binds a tag to a copy-info item. The body carries the tag id and the copy-info id,
 * and success depends only on the response status.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiBindTag extends ApiHttpRequest {

	public int req_tid;
	public long req_cid;
	
	
	public ApiBindTag(int TagId,long CopyInfoId){
		req_tid = TagId;
		req_cid = CopyInfoId;
	}
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_BIND_TAG;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
		
		// The body is 12 bytes: a 4-byte tag id followed by an 8-byte copy-info id, in that order.
		ByteUtils.putInt(BodyBuffer, req_tid);
		ByteUtils.putLong(BodyBuffer, req_cid);
		
    	
    	return BodyBuffer.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int status, ByteBuffer ResultBuffer) {
		boolean result = true;
	    // Any nonzero status is logged and reported as false; the response buffer is not read.
	    if( status != 0 ){
	    	L.d(this,"RESP status:" + status);
	    	result =  false;
	    }
		return result;
	}
	
	
	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}
}
