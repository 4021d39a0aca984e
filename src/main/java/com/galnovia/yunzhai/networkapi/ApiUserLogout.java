/*
 * Logs the user out by sending the local IP. On a zero result code it wipes the stored
 * credentials, sync number, uid, tid and session id from ApiContract.ClientContractInfo, then
 * persists that cleared state.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.NetworkUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiUserLogout extends ApiHttpRequest {
	public ApiUserLogout()
	{
		super();
		
	}
	
	/**
	 * This field is initialised when the object is created, before the constructor body runs, so
	 * it holds the IP at creation time rather than at send time.
	 */
	public int req_localip = NetworkUtils.getLocalIpAddress();
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_USER_LOGOUT;
	}


	@Override
	public byte[] buildBodyBuffer() 
	{
		
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		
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
			//XXX： 注释这里可以快速注销和登录
			ApiContract.ClientContractInfo.last_user_name = "";
			ApiContract.ClientContractInfo.last_user_passwd = "";
			ApiContract.ClientContractInfo.local_sync_no = 0; 

			ApiContract.ClientContractInfo.uid = 0;
			ApiContract.ClientContractInfo.tid = 0;
			ApiContract.ClientContractInfo.session_id = 0;
			// Saved after every reset above, so the persisted copy holds the cleared values.
			ApiContract.ClientContractInfo.saveUserInfo();
			return true;
		}
		
		
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {

		return null;
	}

}
