/*
 * Sends a single file's description, taken from the cursor's current row at encode time, and reads
 * back the server's record for it. Strings go out as a 2-byte length of their default-charset
 * bytes followed by those bytes, and a null column is sent as length 0. The reply body is a fixed
 * 41 bytes: count, cid, index, sync number, a 16-byte fid and a state byte.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiPutFileDesc extends ApiHttpRequest {

	/* 
	 * inputs:
	 */
	private Cursor mCursor = null;
	
	/* 
	 * outputs:
	 */
	public int resp_filenum = 0;
	public long resp_cid = 0;
	public int resp_cindex = 0;
	public long resp_filesyncno = 0;
	public byte[] resp_fid = new byte[16];
	public byte resp_putstate = 0;
	
	public ApiPutFileDesc(Cursor cursor) {
		
		mCursor = cursor;
	}
	
	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		
		// The count is fixed at 1 because the body holds exactly one cursor row.
		ByteUtils.putInt(buffer, 1); // FileNum, 
		
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("cid")));
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("cidx")));
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("sync_num")));
		
		String sFid = mCursor.getString(mCursor.getColumnIndex("fid"));
		ByteUtils.putByteArray(buffer, ByteUtils.hexStringToByteArray(sFid));
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("mid")));
		
		String sMime = mCursor.getString(mCursor.getColumnIndex("mime"));
		// The length is of the encoded bytes, not characters: a mime of text/plain gives 10. The
		// mime column has no null branch here, so the row needs a mime.
		ByteUtils.putChar(buffer, (char)sMime.getBytes().length );
		ByteUtils.putByteArray(buffer, sMime.getBytes() );
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("size")));
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("word_count")));
		
		String sTitle = mCursor.getString( mCursor.getColumnIndex("title") );
		// A null title still writes its 2-byte length, 0, so the fields after it stay aligned.
		if( sTitle != null ) {
			ByteUtils.putChar(buffer, (char)sTitle.getBytes().length );
			ByteUtils.putByteArray(buffer, sTitle.getBytes() );
		}
		else
			ByteUtils.putChar(buffer, (char)0);
		
		String sFileName = mCursor.getString( mCursor.getColumnIndex("file_name") );
		if( sFileName != null ) {
			ByteUtils.putChar(buffer, (char)sFileName.getBytes().length );
			ByteUtils.putByteArray(buffer, sFileName.getBytes() );
		}
		else
			ByteUtils.putChar(buffer, (char)0);
		
		String sSrcURL = mCursor.getString( mCursor.getColumnIndex("src_url") );
		if( sSrcURL != null ) {
			ByteUtils.putChar(buffer, (char)sSrcURL.getBytes().length );
			ByteUtils.putByteArray(buffer, sSrcURL.getBytes() );
		}
		else
			ByteUtils.putChar(buffer, (char)0);
		
		String sCreator = mCursor.getString( mCursor.getColumnIndex("creator") );
		if( sCreator != null ) {
			ByteUtils.putChar(buffer, (char)sCreator.getBytes().length );
			ByteUtils.putByteArray(buffer, sCreator.getBytes() );
		}
		else
			ByteUtils.putChar(buffer, (char)0);

		// This fixed byte and the one at the end are written regardless of the row.
		ByteUtils.putByte(buffer, (byte)1);
		
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("create_date")));
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("update_date")));

		// The int flag is narrowed to one byte: 1 stays 1, while 300 would become 44.
		ByteUtils.putByte(buffer, (byte)mCursor.getInt(mCursor.getColumnIndex("delete_flag")));

		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("delete_date")));

		ByteUtils.putByte(buffer, (byte)0);
		
		return buffer.toByteArray();
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_PUT_FILE_DESC;
	}

	@Override
	public boolean parseResultBuffer(int status, ByteBuffer buffer) {
		
		if( status != 0 ) {
			L.d(this, "RESP status:" + status);
			return false;
		}
		
		resp_filenum = buffer.getInt();
		resp_cid = buffer.getLong();
		resp_cindex = buffer.getInt();
		resp_filesyncno = buffer.getLong();
		// Copies exactly 16 bytes, the size of resp_fid.
		buffer.get(resp_fid, 0, resp_fid.length);
		resp_putstate = buffer.get();
		
		L.d(this,
				"resp_filenum: " + resp_filenum + 
				" resp_cid: " + resp_cid +
				" resp_cindex: " + resp_cindex  + 
				" resp_filesyncno: " + resp_filesyncno +
				" resp_fid: " + resp_fid +
				" resp_putstate: " + resp_putstate);
		
		return true;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}
	
}
