/*
 * Requests a page of info items changed since the local sync number and turns the reply into
 * insert operations on the info table. The constructor always selects the changed-items type, and
 * buildBodyBuffer writes the selectors, sync number and paging values in a fixed order.
 * parseResultBuffer reads a 13-byte header and, when the returned count is positive, passes the
 * buffer to the inherited parseAndApply. parse then reads that many records in the exact byte
 * order the reply uses.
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

public class ApiGetInfoItemList extends ApiHttpRequest {
	
	/**
	 * Only GET_INFO_TYPE_CHANGED is used, and because these are private the request type cannot be
	 * set from outside except through the public req_getinfotype field.
	 */
	private static final byte GET_INFO_TYPE_ALL = 1;
	private static final byte GET_INFO_TYPE_SPECIFY = 2;
	private static final byte GET_INFO_TYPE_TID = 3;
	private static final byte GET_INFO_TYPE_CID = 4;
	private static final byte GET_INFO_TYPE_CHANGED = 5;
	private static final byte GET_INFO_TYPE_SIMPLE = 6;
	
	public byte  req_getinfotype;
	public int   req_did;
	public int   req_tid;
	public long  req_cid;
	public long  req_syncno;
	public int   req_startindex;
	public int   req_getnum;

	public byte resp_getinfotype;
	public int  resp_infonum;
	public int  resp_startindex;
    public int  resp_returnnum;
	
	/**
	 * Tid, cid and did are fixed at 0. The sync number is copied from the shared
	 * ClientContractInfo when the request is built, not when it is sent.
	 */
	public ApiGetInfoItemList(int nFromIndex, int nInfoNum) {
		this.req_getinfotype = GET_INFO_TYPE_CHANGED;
		this.req_did = 0;
		this.req_tid = 0;
		this.req_cid = 0;
		this.req_syncno = ApiContract.ClientContractInfo.local_sync_no;
		this.req_startindex = nFromIndex;
		this.req_getnum = nInfoNum;
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_GET_INFO_ITEM_LIST;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer bodyBuffer = new ByteArrayBuffer(0);
		
		// This is the wire order: a byte, two ints, two longs and two ints.
		ByteUtils.putByte(bodyBuffer, req_getinfotype);
		ByteUtils.putInt(bodyBuffer, req_did);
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
			// The header is 1 + 4 + 4 + 4 = 13 bytes, consumed before any record.
			resp_getinfotype = bodyBuffer.get();
			resp_infonum = bodyBuffer.getInt();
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

		byte byteArray[];
		
		for (int i = 0; i < resp_returnnum; i++) {
			// Each record is 210 fixed bytes plus seven strings (title, author, abstract, source
			// URL, source user name, source app description and location), each with a 2-byte
			// length prefix. A record with every string empty is therefore exactly 210 bytes.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
					GalnoviaContract.InfoTable.CONTENT_URI);
			
			// Content ID : cid
			builder.withValue("cid", bodyBuffer.getLong());
			// Sync Number : sync_num
			builder.withValue("sync_num", bodyBuffer.getLong());
			
			// Delete Flag : delete_flag
			builder.withValue("delete_flag", bodyBuffer.get());
			// Delete Date : delete_date
			builder.withValue("delete_date", bodyBuffer.getLong());
			
			// Device ID : did
			builder.withValue("did", bodyBuffer.getInt());
			// Create Terminal ID : create_term_id
			builder.withValue("create_term_id", bodyBuffer.getLong());
			// Create Terminal Class : create_term_class
			builder.withValue("create_term_class", bodyBuffer.get());
			// Create Terminal Type : create_term_type
			builder.withValue("create_term_type", bodyBuffer.getInt());
			// Create Terminal Version : create_term_version
			builder.withValue("create_term_version", bodyBuffer.getLong());
			// Create Time : create_term_time
			long lCreateTime = bodyBuffer.getLong();
			// The creation time is read once and written to two columns, so create_date always
			// equals create_term_time.
			builder.withValue("create_term_time", lCreateTime);
			builder.withValue("create_date", lCreateTime);
			// Create Terminal IP : create_term_ip
			builder.withValue("create_term_ip", bodyBuffer.getInt());
			
			// Update Terminal ID : update_term_id
			builder.withValue("update_term_id", bodyBuffer.getLong());
			// Update Terminal Class : update_term_class
			builder.withValue("update_term_class", bodyBuffer.get());
			// Update Terminal Type : update_term_type
			builder.withValue("update_term_type", bodyBuffer.getInt());
			// Update Terminal Version : update_term_version
			builder.withValue("update_term_version", bodyBuffer.getLong());
			// Update Time : update_term_time
			long lUpdateTime = bodyBuffer.getLong();
			// The update time is read once and written to two columns, so update_date always
			// equals update_term_time.
			builder.withValue("update_term_time", lUpdateTime);
			builder.withValue("update_date", lUpdateTime);
			// Update Terminal IP : update_term_ip
			builder.withValue("update_term_ip", bodyBuffer.getInt());
			
			// Unsigned 16-bit length prefix, so each string is 0 to 65535 bytes, decoded with the
			// platform default charset.
			int title_size = bodyBuffer.getChar();
			byteArray = new byte[title_size];
			bodyBuffer.get(byteArray, 0, title_size);
			String strTitle = new String(byteArray);
			builder.withValue("title", strTitle);
			
			int author_size = bodyBuffer.getChar();
			byteArray = new byte[author_size];
			bodyBuffer.get(byteArray, 0, author_size);
			String strAuthor = new String(byteArray);
			builder.withValue("author", strAuthor);

			int abstract_size = bodyBuffer.getChar();
			byteArray = new byte[abstract_size];
			bodyBuffer.get(byteArray, 0, abstract_size);
			String strAbstract = new String(byteArray);
			builder.withValue("abstract", strAbstract);
			
			// Unlike the strings around it, the thumbnail has no length prefix: it is always 16
			// raw bytes, stored as hex.
			int thumbnail_size = 16;
			byteArray = new byte[thumbnail_size];
			bodyBuffer.get(byteArray, 0, thumbnail_size);
			// The 16 bytes are already consumed, so a failed conversion leaves thumbnail unset
			// without misaligning later reads.
			try {
				builder.withValue("thumbnail", ByteUtils.getHexString(byteArray));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			int srcurl_size = bodyBuffer.getChar();
			byteArray = new byte[srcurl_size];
			bodyBuffer.get(byteArray, 0, srcurl_size);
			String strResSrcUrl = new String(byteArray);
			builder.withValue("src_url", strResSrcUrl);
			
			builder.withValue("src_type", bodyBuffer.getInt());
			builder.withValue("src_uid", bodyBuffer.getLong());
			
			int srcuname_size = bodyBuffer.getChar();
			byteArray = new byte[srcuname_size];
			bodyBuffer.get(byteArray, 0, srcuname_size);
			String strResSrcUName = new String(byteArray);
			builder.withValue("src_uname", strResSrcUName);
			
			builder.withValue("src_cid", bodyBuffer.getLong());
			
			int srcappdesc_size = bodyBuffer.getChar();
			byteArray = new byte[srcappdesc_size];
			bodyBuffer.get(byteArray, 0, srcappdesc_size);
			String strResSrcAppDesc = new String(byteArray);
			builder.withValue("src_app_desc", strResSrcAppDesc);
			
			// Stored as raw ints with no scaling applied.
			builder.withValue("longitude", bodyBuffer.getInt());
			builder.withValue("latitude", bodyBuffer.getInt());
			builder.withValue("altitude", bodyBuffer.getInt());
			
			int location_size = bodyBuffer.getChar();
			byteArray = new byte[location_size];
			bodyBuffer.get(byteArray, 0, location_size);
			String strLocation = new String(byteArray);
			builder.withValue("location", strLocation);
			
			builder.withValue("share_flag", bodyBuffer.get());
			builder.withValue("share_date", bodyBuffer.getLong());
			
			builder.withValue("file_count", bodyBuffer.getInt());
			long lTotalSize = bodyBuffer.getLong();
			builder.withValue("total_size", lTotalSize);
						
			// A second fixed 16-byte id after the size fields, hex-encoded like the thumbnail.
			byteArray = new byte[16];
			bodyBuffer.get(byteArray, 0, 16);
			try {
				builder.withValue("fid", ByteUtils.getHexString(byteArray));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			builder.withValue("mid", bodyBuffer.getInt());
			builder.withValue("size", bodyBuffer.getLong());
			builder.withValue("word_count", bodyBuffer.getInt());
			
			ContentProviderOperation op = builder.build();
			ops.add(op);
		}	
		return ops;
	}

}
