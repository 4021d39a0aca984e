/*
 * Request that renames a directory. The constructor encodes the new name once, buildBodyBuffer
 * sends the item id, the name length and the name bytes, and only the response status decides
 * success.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiDirItemModify extends ApiHttpRequest {

	public int req_itemid;
	public char req_nnlen;
	public byte[] req_newname;
	
	public ApiDirItemModify(int did,String new_name){
		req_itemid = did;
		// This is the byte length in the platform default charset, narrowed to a 2-byte char;
		// renaming to "ab" gives a body of 4+2+2 = 8 bytes.
		req_nnlen = (char)new_name.getBytes().length;
		req_newname = new_name.getBytes();
	}
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_MODIFY_DIR_ITEM;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
		
		ByteUtils.putInt(BodyBuffer, req_itemid);
    	ByteUtils.putChar(BodyBuffer, req_nnlen);
		ByteUtils.putByteArray(BodyBuffer, req_newname);
    	
    	return BodyBuffer.toByteArray();
	}
	
	@Override
	public boolean parseResultBuffer(int status, ByteBuffer ResultBuffer) {
		boolean result = true;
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
