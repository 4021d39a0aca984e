/*
 * Stand-in for the WeChat SDK's IWXAPI (the old com.tencent.mm.sdk package is not served).
 * Only the member the app calls.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);
}
