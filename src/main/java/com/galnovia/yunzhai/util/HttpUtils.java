package com.galnovia.yunzhai.util;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * A client for the cloud's hosts. When the standard http.proxyHost / http.proxyPort system
	 * properties are set, requests go through that proxy, which lets a run reach a server on this
	 * machine while the hosts in the code stay as they are.
	 */
	public static HttpClient getHttpClient(Context context) {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		final String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && proxyHost.length() > 0) {
			final int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
		}
		return new DefaultHttpClient(params);
	}

	/** The bytes from offset on as hex pairs, sixteen to a line. */
	public static String dumpBytes(byte[] data, int offset) {
		final StringBuilder sb = new StringBuilder();
		for (int i = offset; i < data.length; i++) {
			if ((i - offset) % 16 == 0) {
				sb.append('\n');
			}
			sb.append(String.format("%02X ", data[i]));
		}
		return sb.toString();
	}
}
