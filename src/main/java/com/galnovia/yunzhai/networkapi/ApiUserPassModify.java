/*
 * Changes the password. The constructor encodes the current and new passwords, each as a char byte
 * length followed by the bytes, and buildBodyBuffer writes them in that order. A zero result code
 * means success; no response data is read and no shared state changes.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiUserPassModify extends ApiHttpRequest {
	public char req_cpasslen;
	public byte[] req_curpass;
	public char req_npasslen;
	public byte[] req_newpass;
	public ApiUserPassModify(String currentpass,String newpass)
	{
		super();
		// Both lengths come from getBytes with the default charset, so each matches the byte array
		// stored beside it. For example, "abc123" gives 6.
		req_cpasslen = (char)currentpass.getBytes().length;
		req_curpass = currentpass.getBytes();
		req_npasslen = (char)newpass.getBytes().length;
		req_newpass = newpass.getBytes();
	}
	@Override
	public int getCommandId() 
	{
		return ApiContract.DSTPCommandId.DSTP_CMD_USER_PASS_MODIFY;
	}

	@Override
	public byte[] buildBodyBuffer() 
	{
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		ByteUtils.putChar(baf,req_cpasslen);
		ByteUtils.putByteArray(baf,req_curpass);
		ByteUtils.putChar(baf,req_npasslen);
		ByteUtils.putByteArray(baf,req_newpass);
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
