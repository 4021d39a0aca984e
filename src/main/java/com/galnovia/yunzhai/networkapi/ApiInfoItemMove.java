/*
 * Sends the move-item command with a 12-byte body of three ints, cid then old and new did, and
 * reads no reply body; success is simply a status of 0.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiInfoItemMove extends ApiHttpRequest {

	/**
	 * Held as ints, so each goes out as 4 bytes, unlike the 8-byte cid in the delete request.
	 */
	public int req_cid, req_did_old, req_did_new;
	
	public ApiInfoItemMove(int _cid, int _did_old, int _did_new) {
		this.req_cid = _cid;
		this.req_did_old = _did_old;
		this.req_did_new = _did_new;
	}
	
	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		
		ByteUtils.putInt(buffer, req_cid);
		ByteUtils.putInt(buffer, req_did_old);
		ByteUtils.putInt(buffer, req_did_new);
		
		return buffer.toByteArray();
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_MOVE_INFO_ITEM;
	}

	@Override
	public boolean parseResultBuffer(int status, ByteBuffer buffer) {
		
		boolean result = true;
		
		if( status != 0 ) {
			L.d(this, "API failed:" + status);
			return false;
		}
		
		return result;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
