/*
 * Removes the binding between a tag and a cid. The body is the int tag id followed by the long
 * cid. A zero result code is success, and nothing is read from the response.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiUnBindTag extends ApiHttpRequest {
	public int req_tid;
	public long req_cid;
	
	public ApiUnBindTag(int tid,long cid)
	{
		super();
		req_tid = tid;
		req_cid = cid;
	}
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_UNBIND_TAG;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		// The order tid then cid is the body layout; swapping these two lines changes what the
		// server receives.
		ByteUtils.putInt(baf,req_tid);
		ByteUtils.putLong(baf,req_cid);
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
