/*
 * Requests deletion of one tag by its int id. When the server answers with result code 0, it reads
 * a long sync number from the response into resp_tag_syncno. Nonzero codes are logged and reported
 * as false.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiTagDelete extends ApiHttpRequest {
	public ApiTagDelete(int tid)
	{
		super();
		req_tagid = tid;
	}
	public int req_tagid;
	public long resp_tag_syncno;
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_DELETE_TAG;
	}

	@Override
	public byte[] buildBodyBuffer() 
	{
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		
		ByteUtils.putInt(baf,req_tagid);
		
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
			// resp_tag_syncno keeps its default of 0 when the call fails, so check the return
			// value before using it.
			resp_tag_syncno = bb.getLong();
			return true;
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
