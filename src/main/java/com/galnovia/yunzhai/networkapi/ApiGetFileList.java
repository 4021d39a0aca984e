/*
 * Requests a page of file descriptions from the server and turns the reply into insert operations
 * on the file table. buildBodyBuffer writes the req_ fields in a fixed order. parseResultBuffer
 * reads a 13-byte reply header into the resp_ fields and, when resp_returnnum is positive, passes
 * the rest of the buffer to the inherited parseAndApply. parse reads resp_returnnum consecutive
 * records, so it relies on parseResultBuffer having set that count first, and its read order must
 * match the record layout byte for byte.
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

public class ApiGetFileList extends ApiHttpRequest {
	
	/**
	 * Selector values for req_getfiletype; the constructor takes one from the caller and
	 * buildBodyBuffer sends it as the first body byte.
	 */
	public static final byte GET_FILE_TYPE_ALL = 1;
	public static final byte GET_FILE_TYPE_SPECIFY = 2;
	public static final byte GET_FILE_TYPE_CID = 3;
	public static final byte GET_FILE_TYPE_CID_CIDX = 4;
	public static final byte GET_FILE_TYPE_CHANGED = 5;
	public static final byte GET_FILE_TYPE_SIMPLE = 6;
	
	public byte  req_getfiletype;
	public int   req_did;
	public long  req_cid;
	public int   req_cindex;
	public long  req_syncno;
	public int   req_startindex;
	public int   req_getnum;

	public byte resp_getfiletype;
	public int  resp_filenum;
	public int  resp_startindex;
    public int  resp_returnnum;
	
	/**
	 * The device and cindex selectors are fixed at 0. The sync number is copied from the shared
	 * ClientContractInfo when the request is built, so a later change to local_sync_no does not
	 * reach an existing request.
	 */
	public ApiGetFileList(byte getfiletype, long nCid, int nFromIndex, int nFileNum) {
		this.req_getfiletype = getfiletype;
		this.req_did = 0;
		this.req_cid = nCid;
		this.req_cindex = 0;
		this.req_syncno = ApiContract.ClientContractInfo.local_sync_no;
		this.req_startindex = nFromIndex;
		this.req_getnum = nFileNum;
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_GET_FILE_DESC_LIST;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer bodyBuffer = new ByteArrayBuffer(0);
		
		// This is the wire order, so reordering these calls shifts every field the server reads
		// after the moved one.
		ByteUtils.putByte(bodyBuffer, req_getfiletype);
		ByteUtils.putInt(bodyBuffer, req_did);
		ByteUtils.putLong(bodyBuffer, req_cid);
		ByteUtils.putInt(bodyBuffer, req_cindex);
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
			// The header is 1 + 4 + 4 + 4 = 13 bytes and must be consumed first, which leaves the
			// buffer positioned at the first record.
			resp_getfiletype = bodyBuffer.get();
			resp_filenum = bodyBuffer.getInt();
			resp_startindex = bodyBuffer.getInt();
		    resp_returnnum = bodyBuffer.getInt();
		    
		    // A zero or negative count skips parsing and still returns true, so an empty page
		    // counts as success.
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
			// Each record is 120 fixed bytes plus five length-prefixed strings. For example, a
			// mime of "image/png" (9 bytes) with an empty title, file name, URL and creator makes
			// the record 129 bytes.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
					GalnoviaContract.FileTable.CONTENT_URI);

			// new file added:
			builder.withValue("cid", bodyBuffer.getLong());
			builder.withValue("cidx", bodyBuffer.getInt());
			builder.withValue("sync_num", bodyBuffer.getLong());
			
			// The 16 id bytes are consumed before the hex conversion, so the following reads stay
			// aligned even if the conversion throws and fid is left unset.
			byteArray = new byte[16];
			bodyBuffer.get(byteArray, 0, 16);
			try {
				builder.withValue("fid", ByteUtils.getHexString(byteArray));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			builder.withValue("delete_flag", bodyBuffer.get());
			builder.withValue("delete_date", bodyBuffer.getLong());
			builder.withValue("mid", bodyBuffer.getInt());
			
			// getChar reads an unsigned 16-bit length, from 0 to 65535. The bytes are decoded with
			// the platform default charset, and if too few bytes remain, get throws
			// BufferUnderflowException.
			int mime_size = bodyBuffer.getChar();
			byteArray = new byte[mime_size];
			bodyBuffer.get(byteArray, 0, mime_size);
			String strMime = new String(byteArray);
			builder.withValue("mime", strMime);
			
			long filesize = bodyBuffer.getLong();
			builder.withValue("size", filesize);
			builder.withValue("word_count", bodyBuffer.getInt());	
			
			int title_size = bodyBuffer.getChar();
			byteArray = new byte[title_size];
			bodyBuffer.get(byteArray, 0, title_size);
			String strTitle = new String(byteArray);
			builder.withValue("title", strTitle);
			
			int filename_size = bodyBuffer.getChar();
			byteArray = new byte[filename_size];
			bodyBuffer.get(byteArray, 0, filename_size);
			String strFileName = new String(byteArray);
			builder.withValue("file_name", strFileName);
			
			//file url length:
			int fileurl_size = bodyBuffer.getChar();
			byteArray = new byte[fileurl_size];
			bodyBuffer.get(byteArray, 0, fileurl_size);
			String strFileUrl = new String(byteArray);
			builder.withValue("src_url", strFileUrl);
			
			int creator_size = bodyBuffer.getChar();
			byteArray = new byte[creator_size];
			bodyBuffer.get(byteArray, 0, creator_size);
			String strCreator = new String(byteArray);
			builder.withValue("creator", strCreator);
			
			builder.withValue("attach_flag", bodyBuffer.get());
			builder.withValue("create_date", bodyBuffer.getLong());
			builder.withValue("update_date", bodyBuffer.getLong());
			// The cast keeps the unsigned 16-bit value but stores it as an Integer rather than a
			// Character.
			builder.withValue("width", (int)bodyBuffer.getChar());
			builder.withValue("height", (int)bodyBuffer.getChar());
			
			builder.withValue("audio_codec", bodyBuffer.getInt());
			builder.withValue("video_codec", bodyBuffer.getInt());
			
			builder.withValue("coderate", bodyBuffer.getInt());          // Audio+Video
			builder.withValue("audio_coderate", bodyBuffer.getInt());    // Audio
	        builder.withValue("video_coderate", bodyBuffer.getInt());    // Video
	        builder.withValue("vfps", bodyBuffer.getInt());
	        builder.withValue("duration", bodyBuffer.getInt());
				
			
			ContentProviderOperation op = builder.build();
			ops.add(op);
		}	
		return ops;
	}

}
