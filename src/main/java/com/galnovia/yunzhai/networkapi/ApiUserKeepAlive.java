/*
 * Sends a keep-alive carrying the user's line state and the client's local IP as two ints. The IP
 * is taken from ApiContract.ClientContractInfo at construction, and the state defaults to online.
 * Success is a zero result code with no response data.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiUserKeepAlive extends ApiHttpRequest {
	private static int USER_STATE_ONLINE = 1;
	private static int USER_STATE_BUSY = 2;
	private static int USER_STATE_LEAVE =3 ;
	private static int USER_STATE_OFFLINE = 4;
	private static int USER_STATE_NO_DISTURB = 5;
	public ApiUserKeepAlive()
	{
		super();
		req_localip = ApiContract.ClientContractInfo.local_ip;
		
	}
	
	/**
	 * Defaults to 1 (online). A caller may assign another state value before buildBodyBuffer runs,
	 * since the field is public.
	 */
	public int req_linestate = USER_STATE_ONLINE;
	public int req_localip;
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_USER_KEEP_ALIVE;
	}


	@Override
	public byte[] buildBodyBuffer() 
	{
		
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		
		ByteUtils.putInt(baf, req_linestate);
		ByteUtils.putInt(baf, req_localip);
		
		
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
			return true;
		}
		
		
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {

		return null;
	}

}
