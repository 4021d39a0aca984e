/*
 * Sends a create-tag request: a length-prefixed tag name followed by the cid. On a zero result
 * code it reads back the server's tag id into resp_tid. The name is encoded once in the
 * constructor, and buildBodyBuffer only assembles those fields.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiTagCreate extends ApiHttpRequest {
	public char req_tagnlen;
	public byte[] req_tagname;
	public long req_cid;
	
	public int resp_tid;
	
	public ApiTagCreate(String tagname,long cid)
	{
		super();
		// The length counts encoded bytes, not characters. With the platform's UTF-8 default,
		// "work" gives 4 and a two-character Chinese name gives 6. The cast to char keeps only the
		// low 16 bits, so a name over 65535 bytes wraps.
		req_tagnlen = (char) tagname.getBytes().length;
		req_tagname = tagname.getBytes();
		req_cid = cid;
	}
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_CREATE_TAG;
	}

	@Override
	public byte[] buildBodyBuffer() 
	{
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		
		ByteUtils.putChar(baf, req_tagnlen);
		ByteUtils.putByteArray(baf, req_tagname);
		ByteUtils.putLong(baf,req_cid);
		
		return baf.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int resultcode, ByteBuffer bb) 
	{
		if(resultcode != 0)
		{
			L.d(this, "API failed:" + resultcode);
			return false;
		}
		else
		{
			// This is reached only when resultcode is 0. The first four bytes of the response body
			// are the new tag id.
			resp_tid = bb.getInt();
			return true;
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
