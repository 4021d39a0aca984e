/*
 * Holds one page of a channel item reply: header fields such as ChnItemTotal, StartIndex and the
 * channel name, plus one ChannelItem for each entry of the ChnItemList array. loadFromJson decodes
 * the reply text and keeps every value as a string. It reads through its own getJsonItem, which
 * works the same way as the one in YunzhaiChannel.
 */
package com.galnovia.yunzhai.json;

import com.galnovia.yunzhai.util.L;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YunzhaiChannelItem {
	public String Cmdid="";
	public String Seqid="";
	public String Protover="";
	public String SessID="";
	public String NatIP="";
	public String SyncNo="";
	public String Status="";
	public String ChnItemTotal="";
	public String StartIndex="";
	public String ChnID="";
	public String ChnName="";
	public List<ChannelItem> mList=null;
	
	/**
	 * Returns null for unparsable text or when ChnItemList is absent. ChnItemTotal is copied as
	 * reported and not compared with the array, so ChnItemTotal "50" with ten entries still gives
	 * a ten-element mList.
	 */
	public static YunzhaiChannelItem loadFromJson(String strJson){
		L.d(YunzhaiChannelItem.class, "loadFromJson");
		YunzhaiChannelItem chi=null;
		try {
			JSONObject jsonObj = new JSONObject(strJson);
			if( !jsonObj.has("ChnItemList") ) {
				return chi;
			}			
			JSONArray ChannelitemList = jsonObj.getJSONArray("ChnItemList");
			
			chi=new YunzhaiChannelItem();
			chi.Cmdid=getJsonItem(jsonObj, "Cmdid", "");
			chi.Seqid=getJsonItem(jsonObj, "Seqid", "");
			chi.Protover=getJsonItem(jsonObj, "Protover", "");
			chi.SessID=getJsonItem(jsonObj, "SessID", "");
			chi.NatIP=getJsonItem(jsonObj, "NatIP", "");
			chi.SyncNo=getJsonItem(jsonObj, "SyncNo", "");
			chi.Status=getJsonItem(jsonObj, "Status", "");
			chi.ChnItemTotal=getJsonItem(jsonObj, "ChnItemTotal", "");
			chi.StartIndex=getJsonItem(jsonObj, "StartIndex", "");
			chi.ChnID=getJsonItem(jsonObj, "ChnID", "");
			chi.ChnName=getJsonItem(jsonObj, "ChnName", "");
			L.d(YunzhaiChannel.class, "ChnItemTotal: " + chi.ChnItemTotal + " ChannelitemList len: " + ChannelitemList.length());
			
			chi.mList=new ArrayList<YunzhaiChannelItem.ChannelItem>();
			for (int i = 0; i < ChannelitemList.length(); i++) {
				JSONObject jo = ChannelitemList.getJSONObject(i);
				YunzhaiChannelItem.ChannelItem chTmp=YunzhaiChannelItem.ChannelItem.newInstance();
				chTmp.UID = getJsonItem(jo, "UID", "");
				chTmp.UName = getJsonItem(jo, "UName", "");
				chTmp.CID = getJsonItem(jo, "CID", "");
				chTmp.Title = getJsonItem(jo, "Title", "");
				chTmp.Abstract = getJsonItem(jo, "Abstract", "");
				chTmp.FID = getJsonItem(jo, "FID", "");
				chTmp.IconFID = getJsonItem(jo, "IconFID", "");
				chTmp.CTime = getJsonItem(jo, "CTime", "");
				chTmp.MTime = getJsonItem(jo, "MTime", "");
				chTmp.TermClass = getJsonItem(jo, "TermClass", "");
				chTmp.TermType = getJsonItem(jo, "TermType", "");
				chTmp.SrcURL = getJsonItem(jo, "SrcURL", "");
				chi.mList.add(chTmp);
				L.d(YunzhaiChannelItem.class, "loadFromJson: " + chi.ChnName + " " + chTmp.Title);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return chi;	
	}
	
	public static String getJsonItem(JSONObject jo, String name, String defValue)
	{
		// A key that is present always overrides defValue, even when its value is an empty string.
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
	 * Serializable with a fixed id, unlike the outer YunzhaiChannelItem, which is not
	 * Serializable.
	 */
	static public class ChannelItem implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/**
		 * These fields stay null only on items built directly. loadFromJson sets every one of
		 * them, using "" for keys the entry lacks.
		 */
		public String UID=null;
		public String UName=null;
		public String CID=null;
		public String Title=null;
		public String Abstract=null;
		public String FID=null;
		public String IconFID=null;
		public String CTime=null;
		public String MTime=null;
		public String TermClass=null;
		public String TermType=null;
		public String SrcURL=null;
		
		public static ChannelItem newInstance(){
			return new ChannelItem();
		}
	}
	
}
