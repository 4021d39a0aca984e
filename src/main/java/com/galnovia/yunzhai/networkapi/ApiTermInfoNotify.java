package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;
import android.os.Build;

import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Tells the server about this terminal: its local ip and mac, then its manufacturer, model and
 * OS release, each as a char length and its bytes, in the manner ApiTermAppNotify sends apps.
 */
public class ApiTermInfoNotify extends ApiHttpRequest {

	public ApiTermInfoNotify()
	{
		super();
	}

	@Override
	public int getCommandId() {
		return ApiContract.DSTPCommandId.DSTP_CMD_TERM_INFO_NOTIFY;
	}

	@Override
	public byte[] buildBodyBuffer()
	{
		ByteArrayBuffer baf = new ByteArrayBuffer(0);
		ByteUtils.putInt(baf, ApiContract.ClientContractInfo.local_ip);
		ByteUtils.putByteArray(baf, ApiContract.ClientContractInfo.local_mac);
		for (String item : new String[] { Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE }) {
			ByteUtils.putChar(baf, (char) item.getBytes().length);
			ByteUtils.putByteArray(baf, item.getBytes());
		}
		return baf.toByteArray();
	}

	@Override
	public boolean parseResultBuffer(int resultcode, ByteBuffer bb) {
		if(resultcode != 0)
		{
			L.d(this, "API failed:" + resultcode);
			return false;
		}
		return true;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
		return null;
	}
}
