/*
 * Downloads a byte range of a file and saves the payload into the media cache. The request names
 * the copy-info id, index, file id, offset and length. On status 0, parseResultBuffer reads the
 * echoed header, builds a path from the file id, writes everything left in the buffer to that
 * path, and leaves the path in local_path.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiGetFile extends ApiHttpRequest{


	public long    resp_cid        = 0; 
	public int     resp_cindex     = 0; 
	/**
	 * It is allocated at 16 bytes because parseResultBuffer copies exactly 16 bytes of file id
	 * into it.
	 */
	public byte[]  resp_fid        = new byte[16];
	public long    resp_offset     = 0; 
	public long    resp_length  = 0; 
	public byte[]  ByteArray;
	public String  	  local_path = "";
	
	
	public long    req_cid       ; 
	public int     req_cindex    ; 
	public byte[]  req_fid       ;
	public long    req_offset    ; 
	public long    req_length    ; 
	
	public ApiGetFile(long cid ,int cindex,byte[] fid,long offset,long length){
		req_cid = cid;
		req_cindex = cindex;
		req_fid = fid;
		req_offset = offset;
		req_length = length;
	}
	
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_GET_FILE;
	}

	@Override
	public byte[] buildBodyBuffer() {
		
		ByteArrayBuffer BodyBuffer = new ByteArrayBuffer(0);
		
		ByteUtils.putLong(BodyBuffer,req_cid);
		ByteUtils.putInt(BodyBuffer,req_cindex);
		// req_fid is written as it is, with no length prefix, so the body is 28 bytes plus the
		// id's length: a 16-byte id gives a 44-byte body.
		ByteUtils.putByteArray(BodyBuffer, req_fid);
    	ByteUtils.putLong(BodyBuffer,req_offset);
    	ByteUtils.putLong(BodyBuffer, req_length);
    	
    	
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
	    	
	    	resp_cid = ResultBuffer.getLong(); 
	    	resp_cindex = ResultBuffer.getInt(); 
	    	ResultBuffer.get(resp_fid, 0, 16);
	    	resp_offset = ResultBuffer.getLong(); 
	    	resp_length = ResultBuffer.getLong(); 
	    	
	    	//存储文件.
	    	 try {
	    		 // Files are grouped into a subdirectory named by the first two characters of
	    		 // ByteUtils.getHexString(resp_fid), and the file is named by the full string, so
	    		 // a string starting "ab" lands in .../ab/ab....
	    		 String data_path = YunzhaiProApplication.getInstance().getMediaCache().getDataPath()+File.separator+
	    				 (ByteUtils.getHexString(resp_fid).substring(0,2))+File.separator;
				File file = new File(data_path);
				
				if (!file.isDirectory()) {
					file.mkdirs();
				}
				
				local_path = data_path+ByteUtils.getHexString(resp_fid);
	    		 
			} catch (Exception e1) {
				e1.printStackTrace();
				// Returns false when the path cannot be built; a write error below makes the
				// result false too.
				return false;
			}
	    	
	    	L.d(this,"Sync File Saving " + local_path + " "+ ResultBuffer.remaining());
	    	// try-with-resources closes the stream and its channel even when the write fails.
	    	try (FileOutputStream fos = new FileOutputStream(local_path)) {
				FileChannel fc = fos.getChannel();
				// The write starts at the buffer's current position, which is just after the
				// 44-byte response header, and runs through its limit.
				int contentLen = fc.write(ResultBuffer);
				
				L.d(this,"Sync File Saved " + local_path + " "+ contentLen);
				
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			}
	    	 catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
		    	
	    	
	    	
			
	    }
	    
		return result;
	}
	
	
	
	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
