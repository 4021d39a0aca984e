/*
 * Asks the server for the storage record of one file, identified by a content id, a cindex and a
 * file id byte array. buildBodyBuffer writes those three values. parseResultBuffer reads a 40-byte
 * reply header (8 + 4 + 16 + 8 + 4) into the resp_ fields and calls the inherited parseAndApply
 * only when resp_piecenum is positive. parse reads nothing and returns an empty list.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.Lists;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiGetFileStore extends ApiHttpRequest {
	
	public long  req_cid;
	public int   req_cindex;
	public byte[] req_fid;

	public long  resp_cid;
	public int   resp_cindex;
	/**
	 * Allocated once at 16 bytes and overwritten in place each time a reply is parsed.
	 */
	public byte[] resp_fid = new byte[16];
	public long  resp_filesize;
	public int   resp_piecenum;

	public ApiGetFileStore(long nCid, int cindex, byte[] fid) {
		this.req_cid = nCid;
		this.req_cindex = cindex;
		this.req_fid = fid;
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_GET_FILE_STORE;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer bodyBuffer = new ByteArrayBuffer(0);
		
		ByteUtils.putLong(bodyBuffer, req_cid);
		ByteUtils.putInt(bodyBuffer, req_cindex);
		ByteUtils.putByteArray(bodyBuffer, req_fid);
		
		return bodyBuffer.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int errcode, ByteBuffer bodyBuffer) {
		// Starts false, so a nonzero errcode returns failure without touching the buffer.
		boolean bReturn = false;
		
		if (errcode != 0) {
			L.d(this, "API failed:" + errcode);
		} else {
			resp_cid = bodyBuffer.getLong();
			resp_cindex = bodyBuffer.getInt();
			bodyBuffer.get(resp_fid, 0, 16);
			resp_filesize = bodyBuffer.getLong();
			resp_piecenum = bodyBuffer.getInt();
		    
		    // With pieces, success is whether they were applied to the database.
		    if (resp_piecenum <= 0) {
		    	// no piece !
		    	bReturn = true;
		    } else {
		    	// parse and apply to database
		    	bReturn = parseAndApply(bodyBuffer) != null;
		    }
		    
		}
		return bReturn;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer bodyBuffer) {
		return Lists.newArrayList();
	}

}
