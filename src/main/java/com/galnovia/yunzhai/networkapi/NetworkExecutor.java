/*
 * Sends an ApiHttpRequest to its URL as a binary HTTP POST and returns a result code. execute sets
 * the Content-Type from the command's type and id, has the command encode its body, passes the
 * request to doExecute, and hands the response buffer to the command's decodePDU. doExecute
 * accepts only HTTP 200 and reads the body into an array sized from Content-Length. On failure it
 * broadcasts a network-error intent through the static context set by newInstance, so newInstance
 * must have run before a request can fail. Sent and received byte counts are added to shared
 * static totals.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.galnovia.yunzhai.util.HttpUtils;
import com.galnovia.yunzhai.util.L;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.ByteArrayBuffer;

public class NetworkExecutor {

	private static final String HEADER_CONTENT_TYPE = "Content-Type";

	private final HttpClient mHttpClient;
	private ApiHttpRequest mCommand = null;
	private static Context mContext;

	public NetworkExecutor(Context context) {
		mHttpClient = HttpUtils.getHttpClient(context);
	}

	public static NetworkExecutor newInstance(Context context,
			ContentResolver resolver) {
		final NetworkExecutor instance = new NetworkExecutor(context);
		mContext = context;
		return instance;
	}

	public ByteBuffer doExecute(HttpUriRequest request)
			throws ApiContract.HandlerException {
		byte[] data = null;
		ByteBuffer retBuffer = null;
		int length = 0;
		InputStream in = null;
		int status = 0;

		try {
			final HttpResponse resp = mHttpClient.execute(request);
			status = resp.getStatusLine().getStatusCode();
			L.d(this, "HTTP Header Status:" + status);
			if (status != HttpStatus.SC_OK) {
				L.w(this, "Unexpected server response: " + status);
				request.abort();
				throw new ApiContract.HandlerException("Unexpected server response "
						+ resp.getStatusLine() + " for "
						+ request.getRequestLine());
			}

			try {
				final HttpEntity entity = resp.getEntity();
				if (entity != null) {
					in = entity.getContent();
					// The cast keeps the declared length. An unknown length of -1 makes the array
					// allocation throw NegativeArraySizeException, which is handled below as a
					// RuntimeException.
					length = (int) entity.getContentLength();
					L.d(this, "HTTP RESP contentLen: " + length);
					data = new byte[length];
					length = 0;

					// Read the data from the stream.
					if (in != null) {

						int n = -1;
						int buffsize = data.length;
						while (true) {
							// Each read is capped at 4096 bytes and at the space left. With a
							// length of 10000, reads of 4096, 4096 and 1808 fill the array. The
							// next read asks for 0 bytes and returns 0, and the length check then
							// ends the loop.
							n = in.read(data, length, Math.min(4096, buffsize - length));

							if (n == -1 || length >= buffsize) {
								break;
							}

							length += n;
						}
					}

					entity.consumeContent();
				}
				// If the stream ends early, length is below the array size, and the buffer's limit
				// stops at the bytes actually read.
				retBuffer = ByteBuffer.wrap(data, 0, length);
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new ApiContract.HandlerException("Unexpected IOException "
						+ resp.getStatusLine() + " for "
						+ request.getRequestLine());
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				request.abort();
				throw new ApiContract.HandlerException("Unexpected RuntimeException "
						+ resp.getStatusLine() + " for "
						+ request.getRequestLine());
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The broadcast goes out for every failure caught here, and the cause is kept in the
			// rethrown exception.
			mContext.sendBroadcast(new Intent("com.galnovia.yunzhai.action.NETWORK_ERROR"));
			
			throw new ApiContract.HandlerException(request.getRequestLine().toString(), e);
		}
		return retBuffer;
	}

	public int execute(ApiHttpRequest apiCommand) {

		L.d(this, "execute " + String.format("0x%08X", apiCommand.getCommandId()));

		this.mCommand = apiCommand;
		
		if(this.mCommand == null)
		{
		    return ApiContract.DSTPServerErrorCode.API_NULL;
		}
		
		// Perform requested transaction.
		ByteArrayBuffer requestBodyBuffer;
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		
		ByteBuffer responseBuffer = null;
		final HttpUriRequest request = new HttpPost(this.mCommand.getCommandUrl());

		// Disable expect-continue
		request.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		int commandId = this.mCommand.getCommandId();
		if(this.mCommand.isVersionCommand())
		{
			// For example, a command id of 26 gives "cmdid=0x0000001A".
			request.addHeader(HEADER_CONTENT_TYPE, "octet/x-dxverupgrade-sdu; cmdid=" + String.format("0x%08X", commandId));
		}
		else
		{
			request.addHeader(HEADER_CONTENT_TYPE, "octet/x-dxyunzhai-sdu; cmdid=" + String.format("0x%08X", commandId));
        }

		this.mCommand.encodePDU(buffer);

		requestBodyBuffer = buffer;

		if (requestBodyBuffer == null)
		{
			return ApiContract.DSTPServerErrorCode.API_COMMAND_ENCODE_ERROR;
		}

		// for total bytes sent
		ApiContract.ClientContractInfo.total_send_byte += requestBodyBuffer.length();

		HttpEntity bodyEntity = new ByteArrayEntity(requestBodyBuffer.toByteArray());

		((HttpPost) request).setEntity(bodyEntity);

		try 
		{
			responseBuffer = doExecute(request);
		} 
		catch (ApiContract.HandlerException e) 
		{
			L.d(this, "doExecute failed: " + e.toString());
			apiCommand.setErrorMessage(e.toString());
			// The exception text is left on the command for callers, and the command is not
			// decoded.
			return ApiContract.DSTPServerErrorCode.API_NETWORK_ERROR;
		}

		// capacity() is the array length taken from Content-Length.
		ApiContract.ClientContractInfo.total_receive_byte += responseBuffer.capacity();
		return this.mCommand.decodePDU(responseBuffer);
	}
}
