/*
 * Downloads one file named by the intent's cid, cidx, fid and size extras for a logged-in user. On
 * success it stores the returned local path in the file table row whose fid matches. Outcomes go
 * out as an OnGetFile broadcast, but only for cidx 1. A user who is not logged in also triggers an
 * ACCESS_DENIED broadcast.
 */
package com.galnovia.yunzhai.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiGetFile;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

public class GalnoviaSyncFileService extends AbstractSyncService {
    
    private ContentResolver mResolver;
	
	public GalnoviaSyncFileService(){
        super(GalnoviaSyncFileService.class.getSimpleName());
    }
   
	/**
	 * Broadcasts success as 1 or 0 with an error text; a call with any cidx other than 1 does
	 * nothing.
	 */
	private void sendSyncFileResult(long cid,int cidx,String strFid,int success,String errMsg){
		 if(cidx==1){
			Intent it=new Intent("com.galnovia.yunzhai.action.OnGetFile");
			it.putExtra("success", success);
			it.putExtra("errmsg", errMsg);
			it.putExtra("cid", cid);
			it.putExtra("cidx", cidx);
			it.putExtra("fid", strFid);
			sendBroadcast(it);
			L.d(this,"sendSyncFileResult: sucecess:"+success+" errMsg:"+errMsg);
		 }
	}
	
	@Override
	protected void doSync(Intent intent)
		          throws Exception{
		long cid = intent.getLongExtra("cid", 0);
		int cidx = intent.getIntExtra("cidx", 0);
		long size = intent.getLongExtra("size", 0);
		String strFid = intent.getStringExtra("fid");
		// The fid arrives as a hex string and is converted to bytes for the request, while the
		// string form is kept for broadcasts and the database match.
		byte fid[] = ByteUtils.hexStringToByteArray(strFid);
		L.d(this,"Starting doSync: "+strFid+" "+size);
        if(YunzhaiProApplication.getInstance().isLogin()!=YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN) {
        	L.d(this,"doSync failed: not login");
        	sendBroadcast( new Intent("com.galnovia.yunzhai.action.ACCESS_DENIED"));
        	if(cidx==1){
    			sendSyncFileResult(cid,cidx,strFid,0,"当前用户未登录");
    		}
        	return;
        }    
            
        mResolver = getContentResolver();
        NetworkExecutor executor=NetworkExecutor.newInstance(this,mResolver);
        
        // Requests the file from offset 0 up to the given size.
        ApiGetFile api = new ApiGetFile(cid,cidx,fid,0,size);
        int apiResult = executor.execute(api);
        
        // A negative result means failure; the API's own error message is used when set, otherwise
        // the text the contract gives for that code.
        if(apiResult<0){
        	 L.d(this,"Sync File failed: ApiGetFile failed");
        	 if(cidx==1){
        		 sendSyncFileResult(cid,cidx,strFid,0,api.getErrorMessage()!=null?api.getErrorMessage():ApiContract.getErrorDescription(apiResult));
        	 }
        } else{
        	L.d(this,"Sync File sucess:"+intent.getStringExtra("fid"));
        	int c=0;
        	ContentValues cv=new ContentValues();
        	cv.put("local_path", api.local_path);
        	try{
        		c=mResolver.update(GalnoviaContract.FileTable.CONTENT_URI, cv,"fid=?", new String[]{strFid});
        		// When no row matches, the path is not saved and no success broadcast is sent.
        		if(c>=1){
               	 L.d(this,"Update File db success: "+c+" "+strFid);
               	 sendSyncFileResult(cid,cidx,strFid,1,"");
                }else{
               	 L.d(this,"Update File db failed: "+c+" "+strFid);
                }
        	}catch(Exception e){
        		e.printStackTrace();
        		 // A failed update is reported with the exception's message.
        		 if(cidx==1){
            		 sendSyncFileResult(cid,cidx,strFid,0,e.getMessage());
            	 }
        	}finally{
        		L.d(this,"Finish doSync");
        	}
        }
	}
}
