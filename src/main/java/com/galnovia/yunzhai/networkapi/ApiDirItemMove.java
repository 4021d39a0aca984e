/*
 * Request that moves a directory from one parent to another; it sends three ints and treats a zero
 * response status as success.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiDirItemMove extends ApiHttpRequest {

	public int req_itemid;
	public int req_pid;
	public int req_newpid;
	
	public ApiDirItemMove(int did,int pid,int new_pid){
		req_itemid = did;
		req_pid = pid;
		req_newpid = new_pid;
	}
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_MOVE_DIR_ITEM;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
		
		// The order matters to the receiver: item id, current parent id, new parent id, 12 bytes
		// in all.
		ByteUtils.putInt(BodyBuffer, req_itemid);
		ByteUtils.putInt(BodyBuffer, req_pid);
		ByteUtils.putInt(BodyBuffer, req_newpid);
    	
    	return BodyBuffer.toByteArray();
	}
	
	@Override
	public boolean parseResultBuffer(int status, ByteBuffer ResultBuffer) {
		boolean result = true;
	    // The response body is ignored; only the status is checked.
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
