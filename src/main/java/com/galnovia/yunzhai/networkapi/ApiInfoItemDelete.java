/*
 * Asks the server to delete info items by cid. The 12-byte body is a 4-byte count followed by one
 * 8-byte cid, and a successful reply carries the server's count of deleted items.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiInfoItemDelete extends ApiHttpRequest {

	/**
	 * Only one cid field exists, so the count stays 1 to match it.
	 */
	public int req_del_num = 1;
	public long req_del_cid;
	public int resp_del_num;
	
	public ApiInfoItemDelete(long cid) {
		this.req_del_cid = cid;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		
		ByteUtils.putInt(buffer, req_del_num);
		ByteUtils.putLong(buffer, req_del_cid);
		
		return buffer.toByteArray();
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_DELETE_INFO_ITEM;
	}

	@Override
	public boolean parseResultBuffer(int status, ByteBuffer buffer) {
		
		if( status != 0 ) {
			L.d(this, "API failed:" + status);
			return false;
		}
		
		// Read only on status 0, directly after the header.
		resp_del_num = buffer.getInt();

		L.d(this, "server resp: delete info num " + resp_del_num);
		
		return true;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
