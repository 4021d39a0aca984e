/*
 * Request for the modify-file-description command that sends an empty body and reports success
 * only from the response status.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiFileDescModify extends ApiHttpRequest {

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_MODIFY_FILE_DESC;
	}

	@Override
	public byte[] buildBodyBuffer() {
		// No fields are written, so toByteArray returns a zero-length array.
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
    	
    	
		return BodyBuffer.toByteArray();
	}
	
	@Override
	public boolean parseResultBuffer(int status, ByteBuffer ResultBuffer) {
		boolean result = true;
	    // A nonzero status is logged and yields false; the response body is never read.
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
