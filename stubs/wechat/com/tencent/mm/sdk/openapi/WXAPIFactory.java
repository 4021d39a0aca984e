/*
 * Stand-in for the WeChat SDK's WXAPIFactory (the old com.tencent.mm.sdk package is not served).
 * There is no WeChat on this host: the API it makes only remembers the app id it registers.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static String registeredAppId;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}
		};
	}
}
