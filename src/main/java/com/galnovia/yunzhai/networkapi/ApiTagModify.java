/*
 * Renames a tag. The body is the tag id, then the byte length of the new name, then the name
 * bytes, in that order. A zero result code means success, and no response data is read.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiTagModify extends ApiHttpRequest {
	public int req_tagid;
	public char req_nnlen;
	public byte[] req_newname;
	
	
	public ApiTagModify(int tid,String newname)
	{
		super();
		req_tagid = tid;
		// This is the byte length under the platform default charset, which matches the bytes
		// stored on the next line. The char cast wraps lengths above 65535.
		req_nnlen = (char) newname.getBytes().length;
		req_newname = newname.getBytes();
	}
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_MODIFY_TAG;
	}

	@Override
	public byte[] buildBodyBuffer() 
	{
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		ByteUtils.putInt(baf,req_tagid);
		ByteUtils.putChar(baf,req_nnlen);
		ByteUtils.putByteArray(baf,req_newname);
		
		return baf.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int resultcode, ByteBuffer bb) {
		if(resultcode != 0)
		{
			L.d(this, "API failed:" + resultcode);
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
