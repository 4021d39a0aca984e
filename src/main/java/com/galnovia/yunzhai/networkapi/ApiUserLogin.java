/*
 * Logs in by user name. The constructor keeps the plain name and password, encodes both with
 * byte-length prefixes and records the local IP. buildBodyBuffer writes the type, name, zero
 * block, password and IP in that order. On a zero result code parseResultBuffer reads the reply
 * and copies each value into ApiContract.ClientContractInfo, along with the accepted credentials.
 * A failed login leaves that shared state unchanged.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.NetworkUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiUserLogin extends ApiHttpRequest {
	public ApiUserLogin(String uname,String upass)
	{
		super();
		user_name = uname;
		user_passwd = upass;
		L.d(this, "ApiUserLogin uname: " + user_name);
		// Lengths are byte counts under the default charset; a name or password over 65535 bytes
		// would wrap in the char cast.
		req_unlen = (char) uname.getBytes().length;
		req_username = uname.getBytes();
		req_uplen = (char) upass.getBytes().length;
		req_userpass = upass.getBytes();
		req_localip = NetworkUtils.getLocalIpAddress();
	}
	static final byte LOGIN_TYPE_USER_ID = 0;
	static final byte LOGIN_TYPE_USER_NAME = 1;
	static final byte LOGIN_TYPE_USER_EMAIL = 2;
	static final byte LOGIN_TYPE_USER_PHONE = 3;
	
	public String user_name;
	public String user_passwd;

	/**
	 * The body always declares a login by user name, which matches the name field written in
	 * buildBodyBuffer.
	 */
	public byte req_logintype = LOGIN_TYPE_USER_NAME;
	public char req_unlen;
	public byte[] req_username;
	public char req_emaillen;
	public byte[] req_email = new byte[0];
	public byte[] req_mobile = new byte[20];
	public char req_uplen;
	public byte[] req_userpass;
	public int req_localip;
	
	long resp_uid;
	long resp_tid;
	long resp_sessid;
	int resp_point;
	int resp_level;
	int resp_balance;
	
	public byte resp_resyncterm;
	public byte resp_resyncapp;
	
	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_USER_LOGIN;
	}

	@Override
	public byte[] buildBodyBuffer() 
	{
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		ByteUtils.putByte(baf, req_logintype);
		ByteUtils.putChar(baf, req_unlen);
		ByteUtils.putByteArray(baf, req_username);
		// zero-filled block for the unused login fields
		ByteUtils.putByteArray(baf,new byte[22]);
		ByteUtils.putChar(baf, req_uplen);
		ByteUtils.putByteArray(baf, req_userpass);
		ByteUtils.putInt(baf,req_localip);
		return baf.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int resultcode, ByteBuffer bb) 
	{
		if(resultcode != 0)
		{
			L.d(this, "API failed:" + resultcode);
			return false;
		}
		else
		{
			// The reply is read in order: three longs (uid, tid, session id), three ints (point,
			// level, balance) and two single bytes, 38 bytes in all. Each value is kept both on
			// this request and in the shared client info.
			ApiContract.ClientContractInfo.uid = resp_uid = bb.getLong();
			ApiContract.ClientContractInfo.tid = resp_tid = bb.getLong();
			ApiContract.ClientContractInfo.session_id = resp_sessid = bb.getLong();
			ApiContract.ClientContractInfo.point = resp_point = bb.getInt();
			ApiContract.ClientContractInfo.level = resp_level = bb.getInt();
			ApiContract.ClientContractInfo.balance = resp_balance = bb.getInt();
			ApiContract.ClientContractInfo.resyncterm = resp_resyncterm = bb.get();
			ApiContract.ClientContractInfo.resyncapp = resp_resyncapp = bb.get();
			
			// Credentials are recorded only after the server has accepted them.
			ApiContract.ClientContractInfo.last_user_name = user_name;
			ApiContract.ClientContractInfo.last_user_passwd = user_passwd;
			
			L.d(this, "resyncterm: " + resp_resyncterm + " resyncapp: " + resp_resyncapp);
			return true;
		}
		
		
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
