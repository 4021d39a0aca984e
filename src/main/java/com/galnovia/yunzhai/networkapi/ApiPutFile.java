/*
 * Uploads a whole local file in one request. The constructor reads cid, cidx and fid from the
 * cursor's current row. buildBodyBuffer later reads local_path from the same cursor, so the cursor
 * must stay open and on that row until the request is encoded. The body is cid, cidx and the fid
 * bytes, then offset 0, the file length and the file's bytes; the reply gives back an offset and a
 * length.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiPutFile extends ApiHttpRequest {

	/*
	 * Inputs:
	 */
	public long req_cid;
	public int req_cidx;
	public byte[] req_fid;
	public long req_offset;
	public long req_length;
	public byte[] req_bytearray;
	private Cursor mCursor = null;
	
	/*
	 * Outputs:
	 */
	public long resp_offset;
	public long resp_length;
	
	public ApiPutFile(Cursor cursor) {
		mCursor = cursor;
		
		req_cid = mCursor.getLong(mCursor.getColumnIndex("cid"));
		req_cidx = mCursor.getInt(mCursor.getColumnIndex("cidx"));
		
		String sFid = mCursor.getString(mCursor.getColumnIndex("fid"));
		req_fid = ByteUtils.hexStringToByteArray(sFid);
	}
	
	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		
		ByteUtils.putLong(buffer, req_cid);
		ByteUtils.putInt(buffer, req_cidx);
		
		ByteUtils.putByteArray(buffer, req_fid);
		
		String file = mCursor.getString(mCursor.getColumnIndex("local_path"));
		
		// try-with-resources closes the file on every path; on an open or read error the method
		// returns null instead of a body.
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {

			req_offset = 0;
			req_length = f.length();
			
			// The whole file is held in memory. A 1000-byte file yields 8+4+fid+8+8+1000 body
			// bytes.
			req_bytearray = new byte[(int)req_length];
			
			f.read(req_bytearray);
			
			L.d(this, "req_offset: " + req_offset + " req_length: " + req_length + " req_bytearray: "+ req_bytearray.length);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} 
		
		ByteUtils.putLong(buffer, req_offset);
		ByteUtils.putLong(buffer, req_length);

		ByteUtils.putByteArray(buffer, req_bytearray);
		
		return buffer.toByteArray();
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_PUT_FILE;
	}

	@Override
	public boolean parseResultBuffer(int status, ByteBuffer buffer) {
		
		if( status != 0 ) {
			L.d(this, "API failed:" + status);
			return false;
		}
		
		resp_offset = buffer.getLong();
		resp_length = buffer.getLong();
		
		return true;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}
	
}
