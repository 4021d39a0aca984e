/*
 * Uploads an item's metadata, read from the cursor's current row at encode time, together with the
 * user id and last user name from ClientContractInfo. On status 0 it reads back a cid. Strings use
 * the same 2-byte byte-length prefix as the file description request.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiPutInfoItem extends ApiHttpRequest {

	/**
	 * Kept until buildBodyBuffer, which reads every column; the cursor must still be open and on
	 * the row at that point.
	 */
	private Cursor mCursor = null;
	
	public ApiPutInfoItem(Cursor cursor) {
		mCursor = cursor;
	}
	
	public long resp_cid;
	
	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("did")));
	
		// title, author, abstract, src_url, last_user_name, src_app_desc and location have no null
		// branch, so each must be non-null. An author of four ASCII letters goes out as prefix 4,
		// then 4 bytes.
		String title = mCursor.getString(mCursor.getColumnIndex("title"));
		ByteUtils.putChar(buffer, (char) title.getBytes().length);
		ByteUtils.putByteArray(buffer, title.getBytes());
		
		String author = mCursor.getString(mCursor.getColumnIndex("author"));
		ByteUtils.putChar(buffer, (char) author.getBytes().length);
		ByteUtils.putByteArray(buffer, author.getBytes());
		
		String absText = mCursor.getString(mCursor.getColumnIndex("abstract"));
		ByteUtils.putChar(buffer, (char) absText.getBytes().length);
		ByteUtils.putByteArray(buffer, absText.getBytes());
		
		String thumbnail = mCursor.getString(mCursor.getColumnIndex("thumbnail"));
		// The thumbnail is written as raw bytes with no length prefix; a null column becomes 16
		// zero bytes in its place.
		if( thumbnail != null ) {
			byte[] thumbnailBuffer = ByteUtils.hexStringToByteArray(thumbnail);
			ByteUtils.putByteArray(buffer, thumbnailBuffer);
		}
		else
			ByteUtils.putByteArray(buffer, new byte[16]);
		
		String srcURL = mCursor.getString(mCursor.getColumnIndex("src_url"));
		ByteUtils.putChar(buffer, (char) srcURL.getBytes().length);
		ByteUtils.putByteArray(buffer, srcURL.getBytes());
		
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("src_type")));
		// The uid comes from the shared client info, not from the row.
		ByteUtils.putLong(buffer, ApiContract.ClientContractInfo.uid);
		
		String username = ApiContract.ClientContractInfo.last_user_name;
		ByteUtils.putChar(buffer, (char) username.getBytes().length);
		ByteUtils.putByteArray(buffer, username.getBytes());
		
		// An 8-byte zero is written between the user name and src_app_desc; removing it would
		// shift every later field.
		ByteUtils.putLong(buffer, 0);
		
		String srcAppDesc = mCursor.getString(mCursor.getColumnIndex("src_app_desc"));
		ByteUtils.putChar(buffer, (char) srcAppDesc.getBytes().length);
		ByteUtils.putByteArray(buffer, srcAppDesc.getBytes());
		
		// Coordinates are read from the row as ints and sent as 4 bytes each.
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("longitude")));
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("latitude")));
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("altitude")));
		
		String location = mCursor.getString(mCursor.getColumnIndex("location"));
		ByteUtils.putChar(buffer, (char) location.getBytes().length);
		ByteUtils.putByteArray(buffer, location.getBytes());
		
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("create_date")));
		
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("update_date")));
		
		// Flags are narrowed to a single byte each.
		ByteUtils.putByte(buffer, (byte)mCursor.getInt(mCursor.getColumnIndex("delete_flag")));
		
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("delete_date")));
		
		ByteUtils.putByte(buffer, (byte)mCursor.getInt(mCursor.getColumnIndex("share_flag")));
		
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("share_date")));
		
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("file_count")));
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("total_size")));
		
		String fid = mCursor.getString(mCursor.getColumnIndex("fid"));
		byte[] fidByte = ByteUtils.hexStringToByteArray(fid);
		ByteUtils.putByteArray(buffer, fidByte);
		
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("mid")));
		ByteUtils.putLong(buffer, mCursor.getLong(mCursor.getColumnIndex("size")));
		ByteUtils.putInt(buffer, mCursor.getInt(mCursor.getColumnIndex("word_count")));
		
		return buffer.toByteArray();
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_PUT_INFO_ITEM;
	}

	@Override
	public boolean parseResultBuffer(int status, ByteBuffer buffer) {
		
		if( status != 0 ) {
			L.d(this, "API failed:" + status);
			return false;
		}

		// Read only on status 0, directly after the header.
		resp_cid = buffer.getLong();
		
		return true;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
