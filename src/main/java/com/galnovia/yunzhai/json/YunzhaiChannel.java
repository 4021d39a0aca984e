/*
 * Holds a channel list reply: the reply's header fields plus one Channel for each entry of its
 * ChannelList array. loadFromJson decodes reply text and keeps every value as a string.
 * loadDefault builds a fixed three-channel list that needs no reply at all. The nested Channel
 * objects are Serializable, but the outer holder is not.
 */
package com.galnovia.yunzhai.json;

import com.galnovia.yunzhai.util.L;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YunzhaiChannel {
	public String Cmdid="0";
	public String Seqid="0";
	public String Protover="0";
	public String SessID="0";
	public String NatIP="0";
	public String SyncNo="0";
	public String Status="0";
	public String ChannelNum="0";
	public List<Channel> mList=null;
	
	
	/**
	 * Returns null when the text isn't valid JSON or has no ChannelList key. Header fields missing
	 * from the reply become "" rather than the "0" field defaults. ChannelNum is copied as sent
	 * and never compared with the array length, so a reply with ChannelNum "5" and two entries
	 * yields a two-element mList.
	 */
	public static YunzhaiChannel loadFromJson(String strJson)
	{
		L.d(YunzhaiChannel.class, "loadFromJson");
		YunzhaiChannel ch=null;
		try {
			JSONObject jsonObj = new JSONObject(strJson);
			if( !jsonObj.has("ChannelList") ) {
				return ch;
			}
			JSONArray ChannelList = jsonObj.getJSONArray("ChannelList");

			ch=new YunzhaiChannel();
			ch.Cmdid=getJsonItem(jsonObj, "Cmdid", "");
			ch.Seqid=getJsonItem(jsonObj, "Seqid", "");
			ch.Protover=getJsonItem(jsonObj, "Protover", "");
			ch.SessID=getJsonItem(jsonObj, "SessID", "");
			ch.NatIP=getJsonItem(jsonObj, "NatIP", "");
			ch.SyncNo=getJsonItem(jsonObj, "SyncNo", "");
			ch.Status=getJsonItem(jsonObj, "Status", "");
			ch.ChannelNum=getJsonItem(jsonObj, "ChannelNum", "");
			L.d(YunzhaiChannel.class, "ChannelNum: " + ch.ChannelNum + " ChannelList len: " + ChannelList.length());
			
			ch.mList=new ArrayList<YunzhaiChannel.Channel>();
			for (int i = 0; i < ChannelList.length(); i++) {
				JSONObject jo = ChannelList.getJSONObject(i);
				YunzhaiChannel.Channel chTmp=YunzhaiChannel.Channel.newInstance();
				chTmp.ChnID = getJsonItem(jo, "ChnID", "");
				chTmp.ChnName = getJsonItem(jo, "ChnName", "");
				chTmp.ChnMTime = getJsonItem(jo, "ChnMTime", "");
				chTmp.ChnItemNum = getJsonItem(jo, "ChnItemNum", "");
				L.d(YunzhaiChannel.class, "ChnID: " + chTmp.ChnID + " ChnName: " + chTmp.ChnName);
				ch.mList.add(chTmp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return ch;	
	}
	
	//returns the string value of name, or defValue if it is missing or unreadable
	public static String getJsonItem(JSONObject jo, String name, String defValue)
	{
		// org.json getString turns numbers into text, so a ChnID of 7 is read as "7".
		String strRet=defValue;
		
		try {
			if( jo.has(name) ) {				
				strRet = jo.getString(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return strRet;
	}

	/**
	 * All three channels have ChnID "0", so they can only be told apart by name or by list
	 * position; ChannelNum "3" matches the list size.
	 */
	public static YunzhaiChannel loadDefault()
	{
		L.d(YunzhaiChannel.class, "loadFromJson");
		YunzhaiChannel ch=new YunzhaiChannel();
			
		ch.mList=new ArrayList<YunzhaiChannel.Channel>();
		ch.Cmdid="0";
		ch.Seqid="0";
		ch.Protover="0";
		ch.SessID="0";
		ch.NatIP="0";
		ch.SyncNo="0";
		ch.Status="0";
		ch.ChannelNum="3";
		
		YunzhaiChannel.Channel chTmp=YunzhaiChannel.Channel.newInstance();
		chTmp.ChnID = "0";
		chTmp.ChnName = "精彩推荐";
		chTmp.ChnMTime = "0";
		chTmp.ChnItemNum = "0";
		ch.mList.add(chTmp);

		chTmp=YunzhaiChannel.Channel.newInstance();
		chTmp.ChnID = "0";
		chTmp.ChnName = "微博精选";
		chTmp.ChnMTime = "0";
		chTmp.ChnItemNum = "0";
		ch.mList.add(chTmp);

		chTmp=YunzhaiChannel.Channel.newInstance();
		chTmp.ChnID = "0";
		chTmp.ChnName = "前沿科技";
		chTmp.ChnMTime = "0";
		chTmp.ChnItemNum = "0";
		ch.mList.add(chTmp);
		
		return ch;	
	}

	
	static public class Channel implements Serializable {
		/**
		 * The fixed id lets serialized Channel objects be read back after compatible field
		 * changes.
		 */
		private static final long serialVersionUID = 1L;
		public String ChnID="0";
		public String ChnName="";
		public String ChnMTime="";
		public String ChnItemNum="0";
		
		public static Channel newInstance(){
			return new Channel();
		}
	}
	
}
