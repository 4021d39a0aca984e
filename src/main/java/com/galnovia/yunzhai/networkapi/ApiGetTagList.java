/*
 * Requests a page of tags and turns the reply into insert operations on the tag table. The
 * constructor selects the "all" type with cid 0 and captures the local sync number.
 * parseResultBuffer reads a 21-byte header and passes the buffer to the inherited parseAndApply
 * when the returned count is positive. parse reads each record, including its length-prefixed
 * name.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.Lists;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiGetTagList extends ApiHttpRequest {
	
	/**
	 * Only GET_TAG_TYPE_ALL is used by the constructor.
	 */
	private static final byte GET_TAG_TYPE_ALL = 1;
	private static final byte GET_TAG_TYPE_SPECIFY = 2;
	private static final byte GET_TAG_TYPE_CHANGED = 3;
	
	public byte  req_gettagtype;
	public long  req_cid;
	public long  req_syncno;
	public int   req_startindex;
	public int   req_getnum;

	public byte resp_gettagtype;
	public long  resp_cid;
	public int   resp_tagnum;
	public int   resp_startindex;
    public int   resp_returnnum;
	
	
	public ApiGetTagList(int nFromIndex, int nTagNum) {
		this.req_gettagtype = GET_TAG_TYPE_ALL;
		this.req_cid = 0;
		this.req_syncno = ApiContract.ClientContractInfo.local_sync_no;
		this.req_startindex = nFromIndex;
		this.req_getnum = nTagNum;
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_GET_TAG_LIST;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer bodyBuffer = new ByteArrayBuffer(0);
		
		// Wire order: a type byte, two longs (cid, then sync number) and two ints.
		ByteUtils.putByte(bodyBuffer, req_gettagtype);
		ByteUtils.putLong(bodyBuffer, req_cid);
		ByteUtils.putLong(bodyBuffer, req_syncno);
		ByteUtils.putInt(bodyBuffer, req_startindex);
		ByteUtils.putInt(bodyBuffer, req_getnum);
		
		return bodyBuffer.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int errcode, ByteBuffer bodyBuffer) {
		boolean bReturn = true;
		
		if (errcode != 0) {
			bReturn = false;
			L.d(this, "API failed:" + errcode);
		} else {
			// This header is 1 + 8 + 4 + 4 + 4 = 21 bytes, since unlike the other list replies it
			// carries a cid.
			resp_gettagtype = bodyBuffer.get();
			resp_cid = bodyBuffer.getLong();
			resp_tagnum = bodyBuffer.getInt();
			resp_startindex = bodyBuffer.getInt();
		    resp_returnnum = bodyBuffer.getInt();
		    
		    // A zero or negative count returns true without parsing.
		    if (resp_returnnum > 0) {
		    	// parse and apply to database
		    	bReturn = parseAndApply(bodyBuffer) != null;
		    }

		}
		return bReturn;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer bodyBuffer) {
		ArrayList<ContentProviderOperation> ops = Lists.newArrayList();

		for (int i = 0; i < resp_returnnum; i++) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
					GalnoviaContract.TagTable.CONTENT_URI);
			
			// Each record is 27 fixed bytes plus the name, so a tag named "work" (4 bytes) spans
			// 31 bytes.
			builder.withValue("tid", bodyBuffer.getInt());
			builder.withValue("sync_num", bodyBuffer.getLong());
			
			builder.withValue("delete_flag", bodyBuffer.get());
			builder.withValue("delete_date", bodyBuffer.getLong());
			
			// Unsigned 16-bit length from 0 to 65535, decoded with the platform default charset;
			// an empty name consumes only the 2 prefix bytes.
			int name_size = bodyBuffer.getChar();
			byte[] byteArray = new byte[name_size];
			bodyBuffer.get(byteArray, 0, name_size);
			String strName = new String(byteArray);
			builder.withValue("name", strName);
			
			builder.withValue("info_count", bodyBuffer.getInt());
			
			ContentProviderOperation op = builder.build();
			ops.add(op);
		}	
		return ops;
	}

}
