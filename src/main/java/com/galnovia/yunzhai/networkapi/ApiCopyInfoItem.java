/*
 * Request that copies an info item for a user. buildBodyBuffer writes the uid, the name and the
 * source id, and on status 0 parseResultBuffer stores the id the server returns in resp_cid.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiCopyInfoItem extends ApiHttpRequest {

	private long req_uid = 0;
	private long req_cid = 0;
	private String req_uname = null;
	public long resp_cid = 0;
	
	public ApiCopyInfoItem(long uid, long cid, String uname){
		req_uid = uid;
		req_cid = cid;
		req_uname = uname;
	}
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_COPY_INFO_ITEM;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
		
		// Layout is int 0, long uid, 2-byte name length, name bytes, long cid, so the name "abc"
		// gives 4+8+2+3+8 = 25 bytes. uname must be non-null here, and the char cast cuts its byte
		// count to 16 bits.
		ByteUtils.putInt(BodyBuffer, 0);
		ByteUtils.putLong(BodyBuffer, req_uid);
    	ByteUtils.putChar(BodyBuffer, (char)req_uname.getBytes().length);
    	ByteUtils.putByteArray(BodyBuffer, req_uname.getBytes());
    	ByteUtils.putLong(BodyBuffer, req_cid);
    	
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
	    	resp_cid = ResultBuffer.getLong();
	    	L.d(this,"ApiCopyInfoItem: " + resp_cid);

	    }
	    
		return result;
	}
	
	
	
	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}
}
