/*
 * Builds and reads the put-sync-number command. The constructor takes the client's current local
 * sync number, and buildBodyBuffer writes it as the only body field. parseResultBuffer treats any
 * nonzero result code as failure. On success it reads nothing from the response and persists the
 * shared client info instead.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiPutSyncNo extends ApiHttpRequest {
	public ApiPutSyncNo()
	{		
		super();
		// The number is read once here, so a later change to local_sync_no does not reach a
		// request that already exists.
		req_syncno = ApiContract.ClientContractInfo.local_sync_no;		
	}
	
	public long req_syncno;
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_PUT_SYNC_NO;
	}


	@Override
	public byte[] buildBodyBuffer() 
	{
		
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		
		ByteUtils.putLong(baf, req_syncno);
		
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
			// Persists the shared ClientContractInfo state only after the server has accepted the
			// number.
			ApiContract.ClientContractInfo.saveUserInfo();
			return true;
		}
		
		
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
