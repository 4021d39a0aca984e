/*
 * Request that creates a directory under parent pid. The constructor captures the name's bytes and
 * their count, buildBodyBuffer sends them, and on success the new directory's id is read into
 * resp_itemid.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiDirItemCreate extends ApiHttpRequest {

	public char req_inlen;
	public byte[] req_itemname;
	public int   req_parentitemid;
	public int   resp_itemid;
	
	public ApiDirItemCreate(String dirName,int pid){
		// The length is the byte count in the platform default charset, cast to a 16-bit char to
		// match the 2-byte length field.
		req_inlen = (char)dirName.getBytes().length;
		req_itemname = dirName.getBytes();
		req_parentitemid = pid;
		
	}
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_CREATE_DIR_ITEM;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
    	
    	// For "docs" the body is a 2-byte length of 4, then 4 name bytes, then a 4-byte parent id:
    	// 10 bytes in all.
    	ByteUtils.putChar(BodyBuffer, req_inlen);
    	ByteUtils.putByteArray(BodyBuffer, req_itemname);
    	ByteUtils.putInt(BodyBuffer, req_parentitemid);
    	
    	return BodyBuffer.toByteArray();
	}
	
	@Override
	public boolean parseResultBuffer(int status, ByteBuffer ResultBuffer) {
		boolean result = true;
	    if( status != 0 ){
	    	L.d(this,"RESP status:" + status);
	    	result =  false;
	    }
	    else{
	    	resp_itemid =  ResultBuffer.getInt();
	    }
	    
		return result;
	}
	
	
	
	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}
}
