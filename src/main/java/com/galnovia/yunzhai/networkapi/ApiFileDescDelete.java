/*
 * Request that deletes file descriptions of a copy-info item. There is no constructor, so callers
 * set req_cid and req_del_list_num on the public fields before the body is built.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiFileDescDelete extends ApiHttpRequest {

	public long req_cid;
	public int req_del_list_num;
	public long resp_cid;
	public int resp_del_num;

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_DELETE_FILE_DESC;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
    	
		// The body is 12 bytes: an 8-byte cid followed by a 4-byte count.
		ByteUtils.putLong(BodyBuffer, req_cid);
		ByteUtils.putInt(BodyBuffer, req_del_list_num);
		
    	return BodyBuffer.toByteArray();
	}
	
	@Override
	public boolean parseResultBuffer(int status, ByteBuffer ResultBuffer) {
		boolean result = true;
	    if( status != 0 ){
	    	L.d(this,"API failed:" + status);
	    	result =  false;
	    }
	    else{
	    	// On status 0 the response returns the cid and then the number deleted, read in that
	    	// order.
	    	resp_cid = ResultBuffer.getLong();
	    	resp_del_num = ResultBuffer.getInt();
	    }
	    
		return result;
	}
	
	
	
	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}
	
}
