/*
 * Asks the version server whether a newer client exists, sending the local IP and MAC address
 * collected at construction. getCommandUrl returns its own fixed URL for this command. A result
 * code of 1 carries a release description, which is parsed into the public fields and partly
 * copied into ApiContract.ClientVersionInfo. Any code other than 0 or 1 fails.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.NetworkUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ApiVerCheck extends ApiHttpRequest {
	public int status;
	public int ServerIP;
	public char ServerPort;
	public long LatestVersion;
	public char VerNLen;
	public byte[] VerName;
	public long LaunchTime;
	public char VerDLen;
	public byte[] VerDesc;
	public int FileCount;
	public int FileLength;
	public byte[] FileMD5 = new byte[16];
	public int FileType;
	public ApiVerCheck() {
		super();
		local_ip = NetworkUtils.getLocalIpAddress();
		local_mac = NetworkUtils.getLocalMacAddress(
				YunzhaiProApplication.getInstance().getApplicationContext());
	}

	private int local_ip;
	private byte[] local_mac;

	@Override
	public String getCommandUrl() {
		return "http://sync.vendor.example:80/verupgrade.so";
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_VER_CHECK;
	}

	@Override
	public byte[] buildBodyBuffer() {
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		ByteUtils.putInt(baf, local_ip);
		ByteUtils.putByteArray(baf, local_mac);
		return baf.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int resultcode, ByteBuffer bb) {
		// this command reports success with status 1; 0 (already the latest version) has nothing
		// to read and is no failure
		if (resultcode != 1) {
			L.d(this, "API failed:" + resultcode);
			// Any code other than 0 or 1 returns false.
			return resultcode == 0;
		} else {
			ServerIP = bb.getInt();
			ServerPort = bb.getChar();
			LatestVersion = bb.getLong();
			// Variable-length strings are a char length followed by that many bytes. For example,
			// a VerNLen of 5 allocates and reads 5 bytes before LaunchTime is read.
			VerNLen = bb.getChar();
			VerName = new byte[VerNLen];
			bb.get(VerName, 0, VerNLen);
			LaunchTime = bb.getLong();
			VerDLen = bb.getChar();
			VerDesc = new byte[VerDLen];
			bb.get(VerDesc, 0, VerDLen);
			FileCount = bb.getInt();
			FileLength = bb.getInt();
			// The digest is a fixed 16 bytes with no length prefix.
			bb.get(FileMD5, 0, 16);
			FileType = bb.getInt();

			ApiContract.ClientVersionInfo.status = resultcode;
			ApiContract.ClientVersionInfo.LatestVersion = LatestVersion;
			ApiContract.ClientVersionInfo.FileLength = FileLength;
			// Copies into the existing array in ClientVersionInfo, which must hold at least 16
			// bytes. Only status, version, file length and digest are shared; the other parsed
			// fields stay on this object.
			System.arraycopy(FileMD5, 0, ApiContract.ClientVersionInfo.FileMD5, 0, 16);

			return true;
		}

	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}

}
