/*
 * Requests a page of tag-to-content associations and turns the reply into insert operations on the
 * info-tag table. The constructor always selects the "all" type with tid and cid at 0.
 * parseResultBuffer reads a 13-byte header and calls the inherited parseAndApply only when the
 * returned count is positive. parse then reads that many fixed-size records.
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

public class ApiGetTagAssocList extends ApiHttpRequest {
	
	/**
	 * In this selector set "all" is 0, whereas the file, info and tag requests number their first
	 * type from 1.
	 */
	private static final byte GET_ASSOC_TYPE_ALL = 0;
	private static final byte GET_ASSOC_TYPE_SPECIFY_TID = 1;
	private static final byte GET_ASSOC_TYPE_SPECIFY_CID = 2;
	private static final byte GET_ASSOC_TYPE_CHANGED = 3;
	
	public byte  req_getassoctype;
	public int   req_tid;
	public long  req_cid;
	public long  req_syncno;
	public int   req_startindex;
	public int   req_getnum;

	public byte resp_getassoctype;
	public int  resp_assocnum;
	public int  resp_startindex;
    public int  resp_returnnum;
	
	
	/**
	 * The sync number comes from the shared ClientContractInfo at construction time.
	 */
	public ApiGetTagAssocList(int nFromIndex, int nTagAssociationNum) {
		this.req_getassoctype = GET_ASSOC_TYPE_ALL;
		this.req_tid = 0;
		this.req_cid = 0;
		this.req_syncno = ApiContract.ClientContractInfo.local_sync_no;
		this.req_startindex = nFromIndex;
		this.req_getnum = nTagAssociationNum;
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_GET_TAG_ASSOC_LIST;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer bodyBuffer = new ByteArrayBuffer(0);
		
		// Wire order: a type byte, an int tid, then two longs and two ints.
		ByteUtils.putByte(bodyBuffer, req_getassoctype);
		ByteUtils.putInt(bodyBuffer, req_tid);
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
			// The header is 1 + 4 + 4 + 4 = 13 bytes.
			resp_getassoctype = bodyBuffer.get();
			resp_assocnum = bodyBuffer.getInt();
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
			// Each record is a fixed 4 + 8 + 8 + 1 + 8 = 29 bytes, so for example three records
			// take 87 bytes after the header.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
					GalnoviaContract.InfoTagTable.CONTENT_URI);
			
			builder.withValue("tid", bodyBuffer.getInt());
			builder.withValue("cid", bodyBuffer.getLong());
			
			builder.withValue("sync_num", bodyBuffer.getLong());
			
			builder.withValue("delete_flag", bodyBuffer.get());
			builder.withValue("delete_date", bodyBuffer.getLong());
				
			ContentProviderOperation op = builder.build();
			ops.add(op);
		}	
		return ops;
	}

}
