/*
 * Sends the modify-item command with an empty body, so the header's length field is just the
 * header size. A reply counts as successful only when its status is 0, and no reply body is read.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiInfoItemModify extends ApiHttpRequest {

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		
		return buffer.toByteArray();
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_MODIFY_INFO_ITEM;
	}

	@Override
	public boolean parseResultBuffer(int status, ByteBuffer buffer) {
		
		if( status != 0 ) {
			L.d(this, "API failed:" + status);
			return false;
		}
		
		return true;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
