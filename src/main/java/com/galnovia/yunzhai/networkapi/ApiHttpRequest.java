/*
 * Frames one request of a binary protocol carried over HTTP and reads its reply. A subclass
 * supplies the command id and the body. encodePDU builds the body first, since the header's length
 * field counts it, then appends header and body to the caller's buffer. decodePDU reads the reply
 * header with the same header object, which leaves the ByteBuffer at the body for the subclass's
 * parseResultBuffer. Header values come from the static ApiContract.ClientContractInfo, and
 * non-version replies write session_id, nat_ip and server_sync_no back into it.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.HttpUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.ByteArrayBuffer;

public abstract class ApiHttpRequest {

	/**
	 * Shared by every request in the process; incrementAndGet gives the first request id 1 and
	 * keeps ids distinct across threads.
	 */
	private static final AtomicInteger mCurrentSeqId = new AtomicInteger(0);
	private final int mSeqId;
	
	private String ErrorMessage = null;
	
	/**
	 * Created with the request, so it copies the client ids and session id current at that moment,
	 * not any later values.
	 */
	private DefaultDstpPduHeader mPduHeader = new DefaultDstpPduHeader();
    private final ContentResolver mResolver;

	protected String getCommandUrl()
	{
		return "http://ysync.example:80/yunzhai.so";
	}

    public void encodePDU(ByteArrayBuffer buffer)
    {
    	byte[] body = buildBodyBuffer();
    	
    	L.d(this, "DSTP Body:" + HttpUtils.dumpBytes(body, 0));
    	
    	// setLength consults isVersionCommand, so the subclass's getCommandId must already answer
    	// here; the header is serialized only after all three fields are set.
    	mPduHeader.setLength(body.length);
    	mPduHeader.setCmdId(getCommandId());
    	mPduHeader.setSeqId(mSeqId);
    	
    	byte[] header = mPduHeader.buildHeader();
    	
    	L.d(this, "DSTP Header:" + HttpUtils.dumpBytes(header, 0));
    	
    	buffer.append(header, 0, header.length);
    	buffer.append(body, 0, body.length);
    }
    
    // return status Code; API_NULL when the server reported success but the client failed to
    // take in its answer
    public int decodePDU(ByteBuffer buffer)
    {
    	int status = mPduHeader.parseHeader(buffer);
    	
    	L.d(this, "DSTP Header Status:" + status);
    	
    	boolean isSuccess = parseResultBuffer(status, buffer);
    	
    	L.d(this, "DSTP Body Result:" + isSuccess);
    	
    	// Example: status 0 with a failed parse gives API_NULL, status 0 with success gives 0, and
    	// a nonzero status is returned whatever the parse result.
    	return isSuccess || status != 0 ? status : ApiContract.DSTPServerErrorCode.API_NULL;
    }
    
    public class DefaultDstpPduHeader
    {
    	int length = 0;
    	int cmd_id = 0;
    	int seq_id = 0;
    	char proto_ver = ApiContract.DSTP_PROTO_VERSION;
    	long req_user_id = 0;
    	long req_session_id = 0;
    	byte[] req_hardware_id = null;
    	long req_terminal_id = 0;
    	byte req_terminal_class = 0;
    	int req_terminal_type = 0;
    	long req_yunzhai_version = 0;

    	private long resp_session_id = 0;
    	private int resp_nat_ip = 0;
    	private long resp_sync_no = 0;
    	
    	int status;

    	DefaultDstpPduHeader()
    	{
        	req_user_id = ApiContract.ClientContractInfo.uid;
        	req_session_id = ApiContract.ClientContractInfo.session_id;
        	req_hardware_id = ApiContract.ClientContractInfo.hid;
        	req_terminal_id = ApiContract.ClientContractInfo.tid;
        	req_terminal_class = ApiContract.DSTP_HEADER_TERM_CLASS_MOBILE;
        	req_terminal_type = ApiContract.DSTP_HEADER_TERM_TYPE_ANDROID;
        	req_yunzhai_version = ApiContract.ClientContractInfo.yunzhai_ver;
    	}
    	
    	/**
    	 * Reading advances the position, so the body starts where the header ends: 18 bytes for a
    	 * version reply, 38 for any other. A null buffer returns -1 without reading.
    	 */
    	public int parseHeader(ByteBuffer buffer) {
    		if( buffer == null )
    			return -1; // Paras error
    		
    		if( isVersionCommand() )
    		{
        		length = buffer.getInt();
        		cmd_id = buffer.getInt();
        		seq_id = buffer.getInt();
        		proto_ver = buffer.getChar();
        		status = buffer.getInt();
    		}
    		else
    		{
        		length = buffer.getInt();
        		cmd_id = buffer.getInt();
        		seq_id = buffer.getInt();
        		proto_ver = buffer.getChar();
        		// These chained assignments also update the static ClientContractInfo, and
        		// requests built afterward copy those values into their headers.
        		resp_session_id = ApiContract.ClientContractInfo.session_id = buffer.getLong();
        		resp_nat_ip = ApiContract.ClientContractInfo.nat_ip = buffer.getInt();
        		resp_sync_no = ApiContract.ClientContractInfo.server_sync_no = buffer.getLong();
        		
        		status = buffer.getInt();
    		}
    		
    		return status;    		
    	}
    	
    	public byte[] buildHeader()
    	{
    		ByteArrayBuffer buffer = new ByteArrayBuffer(0);

    		ByteUtils.putInt(buffer, length);
    		ByteUtils.putInt(buffer, cmd_id);
    		ByteUtils.putInt(buffer, seq_id);
    		ByteUtils.putChar(buffer, proto_ver);
    		
    		if( isVersionCommand() )
    		{
    			ByteUtils.putByte(buffer, req_terminal_class);
        		ByteUtils.putInt(buffer, req_terminal_type);
        		ByteUtils.putLong(buffer, req_yunzhai_version);
        		ByteUtils.putLong(buffer, req_terminal_id);
        		ByteUtils.putLong(buffer, req_user_id);
        		ByteUtils.putLong(buffer, req_session_id);
    		}
    		else
    		{
    			ByteUtils.putLong(buffer, req_user_id);
    			ByteUtils.putLong(buffer, req_session_id);
    			ByteUtils.putByteArray(buffer, req_hardware_id);
    			ByteUtils.putLong(buffer, req_terminal_id);
    			ByteUtils.putByte(buffer, req_terminal_class);
        		ByteUtils.putInt(buffer, req_terminal_type);
        		ByteUtils.putLong(buffer, req_yunzhai_version);	
    		}
    		
    		return buffer.toByteArray();
    	}
    	
		/**
		 * The value counts header plus body. The version header is 51 bytes (length, command and
		 * sequence 4 each, protocol version 2, class 1, type 4, four longs 8 each). The other
		 * layout is 67 bytes, which matches buildHeader only when req_hardware_id is 16 bytes. A
		 * 12-byte body gives 63 or 79.
		 */
		public void setLength(int len) {
			if( isVersionCommand() )
	    		length = 4 + 4 + 4 + 1 + 4 + 2 + 8 + 8 + 8 + 8 + len;
			else
				length = 4 + 4 + 4 + 2 + 8 + 8 + 16 + 8 + 1 + 4 + 8 + len;
		}

		public void setCmdId(int cmd) {
			cmd_id = cmd;
		}

		public void setSeqId(int id) {
			seq_id = id;
		}
    }
    
    ApiHttpRequest() {
    	mSeqId = mCurrentSeqId.incrementAndGet();
    	mResolver = YunzhaiProApplication.getInstance().getContentResolver();
    }
    
    public abstract byte[] buildBodyBuffer();
    
    public abstract int getCommandId();

    // The version check and download go to the upgrade server, with a header of their own.
    boolean isVersionCommand() {
    	return getCommandId() == ApiContract.DSTPCommandId.DSTP_CMD_VER_CHECK
    			|| getCommandId() == ApiContract.DSTPCommandId.DSTP_CMD_VER_DOWN;
    }
 
    /**
     * Gets the header status and the buffer positioned after the header; returning false with
     * status 0 makes decodePDU return API_NULL.
     */
    public abstract boolean parseResultBuffer(int status, ByteBuffer buffer);

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}
    
    /**
     * Applies the operations from parse as one batch to the com.galnovia.yunzhai.provider
     * authority; any exception is printed and null is returned in place of results.
     */
    public ContentProviderResult[] parseAndApply(ByteBuffer buffer) {
    	ContentProviderResult[] result = null;
    	    	
        ArrayList<ContentProviderOperation> insert = parse(buffer);
        
        try {
            result = mResolver.applyBatch("com.galnovia.yunzhai.provider", insert);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
        return result;
    }
    
    public abstract ArrayList<ContentProviderOperation> parse(ByteBuffer buffer);
    
}
