/*
 * Registers a new account with a name and password and, on success, adopts the returned session.
 * The body is the length-prefixed name, the length-prefixed password and a 103-byte zero block. On
 * a zero result code the reply is read with the same layout as a login reply and copied into
 * ApiContract.ClientContractInfo with the credentials. The local sync number is then reset to 0
 * and the state is persisted.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiUserRegister extends ApiHttpRequest {
	public ApiUserRegister(String uname,String upass)
	{
		super();
		UNLen = (char) uname.getBytes().length;
		UserName = uname.getBytes();
		UPLen = (char) upass.getBytes().length;
		UserPass = upass.getBytes();
		user_name = uname;
		user_passwd = upass;
	}
	
	
	public String user_name;
	public String user_passwd;
	
	public char UNLen;
	public byte[] UserName;
	public char UPLen;
	public byte[] UserPass;
	
	
	long uid;
	long tid;
	long sessid;
	int point;
	int level;
	int balance;
	
	public byte resp_resyncterm = 0;
	public byte resp_resyncapp = 0;
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_USER_SIGNIN;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		ByteUtils.putChar(baf,UNLen);
		ByteUtils.putByteArray(baf,UserName);
		ByteUtils.putChar(baf,UPLen);
		ByteUtils.putByteArray(baf,UserPass);
		// The trailing block is always 103 zero bytes, whatever the name and password lengths.
		ByteUtils.putByteArray(baf,new byte[103]);
		return baf.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int resultcode, ByteBuffer bb) {
		if(resultcode != 0)
		{
			L.d(this, "API failed:" + resultcode);
			return false;
		}
		else
		{
			// Reads uid, tid and session id as longs, then point, level and balance as ints, then
			// the two resync flags as single bytes. This order must match the reply exactly.
			ApiContract.ClientContractInfo.uid = uid = bb.getLong();
			ApiContract.ClientContractInfo.tid = tid = bb.getLong();
			ApiContract.ClientContractInfo.session_id = sessid = bb.getLong();
			ApiContract.ClientContractInfo.point = point = bb.getInt();
			ApiContract.ClientContractInfo.level = level = bb.getInt();
			ApiContract.ClientContractInfo.balance = balance = bb.getInt();
			ApiContract.ClientContractInfo.resyncterm = resp_resyncterm = bb.get();
			ApiContract.ClientContractInfo.resyncapp = resp_resyncapp = bb.get();
			
			ApiContract.ClientContractInfo.last_user_name = user_name;
			ApiContract.ClientContractInfo.last_user_passwd = user_passwd;
			// A new account starts from sync number 0, and saveUserInfo persists it together with
			// the session and credentials above.
			ApiContract.ClientContractInfo.local_sync_no = 0;
			ApiContract.ClientContractInfo.saveUserInfo();
			L.d(this, "resyncterm: " + resp_resyncterm + " resyncapp: " + resp_resyncapp);
			return true;
		}
	}


	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
