/*
 * Sends JSON commands to one fixed HTTP endpoint through a shared HttpClient and hands back the
 * raw reply text. Each do* method builds a JSON request object from a hex-formatted command id, a
 * zero sequence number, the protocol version and the client identity kept in the static
 * ApiContract.ClientContractInfo fields. It then POSTs that object with the command id also placed
 * in the query string. The identity fields are read at call time without any check, so they must
 * already be filled before a call. The reply body is returned unparsed, and null signals a failure
 * while building the request, sending it or reading the reply.
 */
package com.galnovia.yunzhai.json;

import android.content.Context;

import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.HttpUtils;
import com.galnovia.yunzhai.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkJsonExecutor {

	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	

	/**
	 * Obtained once per instance from HttpUtils.getHttpClient and reused for every request this
	 * executor sends.
	 */
	private final HttpClient mHttpClient;
	/**
	 * Base endpoint; each request appends ?cmdid= and the hex command id, so command id 258 gives
	 * a query of ?cmdid=0x00000102.
	 */
	private final String mUrl ="http://sync.service.example:80/yunzhai.so";
	
	public NetworkJsonExecutor(Context context) {
		this.mHttpClient = HttpUtils.getHttpClient(context);
	}
	
	public static NetworkJsonExecutor newInstance(Context context) {
		return new NetworkJsonExecutor(context);
	}
	
	/**
	 * Returns the reply body with every line ending in "\n", or an empty string when a 200 reply
	 * carries no entity, or null when building the request, the transport or reading the body
	 * fails.
	 */
	public String doGetChannelList() {
		L.d(this, "doGetChannelList");
		StringEntity req_base = null;
		int cmdId = ApiContract.DSTPCommandId.JSON_CMD_GET_CHANNEL_LIST;
		// Formats the id as eight upper-case hex digits: 258 becomes "0x00000102", and a negative
		// id such as -1 becomes "0xFFFFFFFF". The same string goes into both the JSON body and the
		// query string.
		String Cmdid=String.format("0x%08X", cmdId);
		// The sequence number is always 0 here; nothing in this class increments it.
		int Seqid=0;
		int Protover=ApiContract.DSTP_PROTO_VERSION;
		
		//声明一个JSON串接口对象
		JSONObject Req=new JSONObject();
		String strRet="";
		try {
			Req.put("Cmdid",Cmdid);  //为接口对象增加元素cmdid
			Req.put("Seqid",Seqid);
			Req.put("Protover",Protover);
			Req.put("UID",ApiContract.ClientContractInfo.uid);
			Req.put("SessID", ApiContract.ClientContractInfo.session_id);
			// The hid bytes are sent as text produced by ByteUtils.getHexString.
			Req.put("HID", ByteUtils.getHexString(ApiContract.ClientContractInfo.hid));
			Req.put("TID", ApiContract.ClientContractInfo.tid);
			Req.put("TermClass", ApiContract.DSTP_HEADER_TERM_CLASS_MOBILE);
			Req.put("TermType", ApiContract.DSTP_HEADER_TERM_TYPE_ANDROID);
			Req.put("YzVer", ApiContract.ClientContractInfo.yunzhai_ver);
			
			// The entity is built from the JSON text with no charset given; the content type is
			// set as a separate header below.
			req_base = new StringEntity(Req.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
     
		L.d(this, "REQ: " + Req.toString());
		
		try {
            final HttpPost request = new HttpPost(mUrl+"?cmdid="+Cmdid);
            // Turns off the Expect: 100-continue handshake, so the JSON body is sent with the
            // headers instead of waiting for an interim reply from the server.
            request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            request.addHeader(HEADER_CONTENT_TYPE, "application/json");
            request.setEntity(req_base);
            HttpResponse resp = mHttpClient.execute(request);
            final int statusCode = resp.getStatusLine().getStatusCode();
            L.d(this, "HTTP Header Status:" + statusCode);
            // Any status other than 200 aborts the request and throws ApiContract.HandlerException
            // instead of returning null.
            if (HttpStatus.SC_OK != statusCode) {
            	L.w(this, "Unexpected server response: " + statusCode);
            	request.abort();
                throw new ApiContract.HandlerException("Unexpected server response " + resp.getStatusLine() + " for " + request.getRequestLine());
            }
            
            HttpEntity httpentity = resp.getEntity();
            
            if (httpentity != null) {
                try {
                    InputStream instream = httpentity.getContent();
                    L.d(this, "HTTP RESP contentLen: " + httpentity.getContentLength());
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(instream, "utf-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    // Closing the content stream lets the client release the connection. When an
                    // IOException occurs, this close is skipped and the request is aborted
                    // instead.
                    instream.close();
                    strRet = sb.toString();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    request.abort();
                    return null;
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
		
		L.d(this, "RES: " + strRet);
		
		return strRet;
    }
	
	/**
	 * Builds and sends the same request as doGetChannelList, and handles the reply the same way,
	 * but adds the channel id, the start index and the number of items to fetch. These values are
	 * sent as given, without range checks.
	 */
	public String doGetChannelItemList(int ChnID, int StartIndex, int GetNum) {
		L.d(this, "doGetChannelItemList");
		StringEntity req_base = null;
		int cmdId = ApiContract.DSTPCommandId.JSON_CMD_GET_CHANNEL_ITEM_LIST;
		String Cmdid=String.format("0x%08X", cmdId);
		int Seqid=0;
		int Protover=ApiContract.DSTP_PROTO_VERSION;
		
		//声明一个JSON串接口对象
		JSONObject Req=new JSONObject();
		String strRet="";
		try {
			Req.put("Cmdid",Cmdid);  //为接口对象增加元素cmdid
			Req.put("Seqid",Seqid);
			Req.put("Protover",Protover);
			Req.put("UID",ApiContract.ClientContractInfo.uid);
			Req.put("SessID", ApiContract.ClientContractInfo.session_id);
			Req.put("HID", ByteUtils.getHexString(ApiContract.ClientContractInfo.hid));
			Req.put("TID", ApiContract.ClientContractInfo.tid);
			Req.put("TermClass", ApiContract.DSTP_HEADER_TERM_CLASS_MOBILE);
			Req.put("TermType", ApiContract.DSTP_HEADER_TERM_TYPE_ANDROID);
			Req.put("YzVer", ApiContract.ClientContractInfo.yunzhai_ver);
			
			Req.put("ChnID", ChnID);
			Req.put("StartIndex", StartIndex);
			Req.put("GetNum", GetNum);
			
			req_base = new StringEntity(Req.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
     
		L.d(this, "REQ: " + Req.toString());
		
		try {
            // The query string carries the same hex command id that was put into the body.
            final HttpPost request = new HttpPost(mUrl+"?cmdid="+Cmdid);
            request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            request.addHeader(HEADER_CONTENT_TYPE, "application/json");
            request.setEntity(req_base);
            HttpResponse resp = mHttpClient.execute(request);
            final int statusCode = resp.getStatusLine().getStatusCode();
            L.d(this, "HTTP Header Status:" + statusCode);
            if (HttpStatus.SC_OK != statusCode) {
            	L.w(this, "Unexpected server response: " + statusCode);
            	request.abort();
                throw new ApiContract.HandlerException("Unexpected server response " + resp.getStatusLine() + " for " + request.getRequestLine());
            }
            
            HttpEntity httpentity = resp.getEntity();
            
            if (httpentity != null) {
                try {
                    InputStream instream = httpentity.getContent();
                    L.d(this, "HTTP RESP contentLen: " + httpentity.getContentLength());
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(instream, "utf-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    instream.close();
                    strRet = sb.toString();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    request.abort();
                    return null;
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
		
		L.d(this, "RES: " + strRet);
		
		return strRet;
    }
	
	public int doGetFile(String strFileID) {
		return 0;
    }
}
