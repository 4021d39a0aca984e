/*
 * Fetches one page of the directory list and turns each returned record into an insert into
 * DirTable. buildBodyBuffer sends the request type, the directory id, the last sync number and the
 * page window. parseResultBuffer reads the header counts and, when records are present, calls
 * parseAndApply. parse loops over resp_returnnum, so it gives the right record count only after
 * parseResultBuffer has read that header.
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

public class ApiGetDirList extends ApiHttpRequest {

	/**
	 * These are the values for the request-type byte; a request defaults to GET_DIR_TYPE_ALL.
	 */
	private static final byte GET_DIR_TYPE_ALL = 0x1;
	private static final byte GET_DIR_TYPE_SPECIFY= 0x2;
	private static final byte GET_DIR_TYPE_CHANGED= 0x3;
	
	public byte     resp_getdirtype 	= 0		;	
	public int		resp_itemnum 		= 0		;
	public int		resp_startindex 	= 0		;
	public int		resp_returnnum 		= 0		;

	public byte     req_getdirtype 		= GET_DIR_TYPE_ALL;	
	public int		req_did 			= 0		;
	/**
	 * This is copied from ApiContract.ClientContractInfo.local_sync_no when the object is
	 * constructed, so later changes to that value do not reach this request.
	 */
	public long		req_syncno 			= ApiContract.ClientContractInfo.local_sync_no;
	public int		req_startindex 		;
	public int		req_getnum 			;
	
	public ApiGetDirList(int StartIndex,int GetNum){
		req_startindex = StartIndex;
		req_getnum = GetNum;
		
	}
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_GET_DIR_LIST;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
    	
    	//2 请求类型 uint8   1-字节
    	//3 目录编号 int 4-字节
    	//4 上次同步编号 un long   8-字节
    	//5 获取的起始条号  dword 4-字节
    	//6 获取的条数 dword 4-字节
		
		ByteUtils.putByte(BodyBuffer, req_getdirtype);
    	// The body is 1+4+8+4+4 = 21 bytes, in the order listed above.
    	ByteUtils.putInt(BodyBuffer, req_did);
    	ByteUtils.putLong(BodyBuffer, req_syncno);
    	ByteUtils.putInt(BodyBuffer, req_startindex);
    	ByteUtils.putInt(BodyBuffer, req_getnum);
    	
    	return BodyBuffer.toByteArray();
	}
	
	@Override
	public boolean parseResultBuffer(int status, ByteBuffer ResultBuffer) {
		boolean result = true;
	    if( status != 0 ){
	    	L.d(this,"API failed:" + status);
	    	result =  false;
	    }
	    else{
	    	resp_getdirtype 	= ResultBuffer.get();			
	    	resp_itemnum 		= ResultBuffer.getInt()		;	
	    	resp_startindex 	= ResultBuffer.getInt();
	    	resp_returnnum 		= ResultBuffer.getInt();
	    	
	    	// With zero returned records parseAndApply is skipped and the result stays true;
	    	// otherwise the result is true only when parseAndApply returns a non-null value.
	    	if(resp_returnnum > 0){
	    		result = parseAndApply(ResultBuffer) != null;
	    	}
	    }
	    
		return result;
	}
	
	
	
	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		
		// Each record is 47 fixed bytes plus the name, so a record with a 5-byte name takes 52
		// bytes. The name length is a 2-byte char read just before the name, and the name is
		// decoded with the platform default charset.
		for(int i = 0 ;i < resp_returnnum;i++){
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GalnoviaContract.DirTable.CONTENT_URI);
			builder.withValue("did", buffer.getInt());
			builder.withValue("sync_num", buffer.getLong());
			builder.withValue("delete_flag", buffer.get());
			builder.withValue("delete_date", buffer.getLong());
			
			char nlen = buffer.getChar();
			byte[] nbuffer = new byte[nlen];
			buffer.get(nbuffer, 0, nlen);
			String dirName = new String(nbuffer);
			builder.withValue("name", dirName);
			builder.withValue("pid", buffer.getInt());
			builder.withValue("level", buffer.getInt());
			builder.withValue("info_count", buffer.getInt());
			builder.withValue("dir_count", buffer.getInt());
			builder.withValue("total_size", buffer.getLong());
			
			batch.add(builder.build());
		}
		

		return batch;
	}
	
}
