/*
 * Asks the server for its current sync number and per-kind record counts, and publishes them in
 * the shared ClientContractInfo. The request body is only the local sync number captured at
 * construction. The reply is 8 bytes for the sync number followed by five 4-byte counts. No rows
 * are written to the database here.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiGetSyncNo extends ApiHttpRequest {
	
	public long  req_syncno;

	/**
	 * Package-private copies of the reply; the same values also go to the shared static fields.
	 */
	long resp_syncno;
	int  resp_dirnum;
	int  resp_tagnum;
	int  resp_tagassocnum;
	int  resp_infoitemnum;
	int  resp_filedescnum;
	
	
	public ApiGetSyncNo() {
		this.req_syncno = ApiContract.ClientContractInfo.local_sync_no;
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_GET_SYNC_NO;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer bodyBuffer = new ByteArrayBuffer(0);
		
		ByteUtils.putLong(bodyBuffer, req_syncno);
		
		return bodyBuffer.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int errcode, ByteBuffer bodyBuffer) {
		boolean bReturn = true;
		
		if (errcode != 0) {
			bReturn = false;
			L.d(this, "API failed:" + errcode);
		} else {
			// The chained assignment stores the value both in this object and in
			// ClientContractInfo.server_sync_no, a different field from the local_sync_no that the
			// request sent.
			resp_syncno = ApiContract.ClientContractInfo.server_sync_no = bodyBuffer.getLong();
		    
			resp_dirnum = ApiContract.ClientContractInfo.dirnum = bodyBuffer.getInt();
			resp_tagnum = ApiContract.ClientContractInfo.tagnum = bodyBuffer.getInt();
			resp_tagassocnum = ApiContract.ClientContractInfo.tagassocnum = bodyBuffer.getInt();
			resp_infoitemnum = ApiContract.ClientContractInfo.infoitemnum = bodyBuffer.getInt();
			resp_filedescnum = ApiContract.ClientContractInfo.filedescnum = bodyBuffer.getInt();
		    
			L.d(this, "sync:" + resp_syncno + " dir:" + resp_dirnum + " tag:" + resp_tagnum + 
					" tagassoc:" + resp_tagassocnum + " infoitem:" + resp_infoitemnum + " filedesc:" + resp_filedescnum);
		}
		return bReturn;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer bodyBuffer) {
		// Returns null, which has no effect here because parseResultBuffer never calls
		// parseAndApply.
		return null;
	}

}
