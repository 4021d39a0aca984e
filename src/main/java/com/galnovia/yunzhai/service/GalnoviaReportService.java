/*
 * Sends one server report per intent for a logged-in user. An intent extra picks keep-alive,
 * terminal info or terminal app notify, and the matching API object is run through a fresh network
 * executor built from this service and its content resolver. Nothing is sent when the user is not
 * online.
 */
package com.galnovia.yunzhai.service;

import android.content.ContentResolver;
import android.content.Intent;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiTermAppNotify;
import com.galnovia.yunzhai.networkapi.ApiTermInfoNotify;
import com.galnovia.yunzhai.networkapi.ApiUserKeepAlive;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.util.L;

public class GalnoviaReportService extends AbstractSyncService {
    
    private ContentResolver mResolver;
    public static final String EXTRA_REPORT_TYPE ="com.galnovia.yunzhai.extra.REPORT_TYPE";
    
    public static final int REPORT_TYPE_KEEP_ALIVE=0;
    public static final int REPORT_TYPE_TERM_INFO_NOTIFY=1;
    public static final int REPORT_TYPE_TERM_APP_NOTIFY=2;
	
	public GalnoviaReportService(){
        super(GalnoviaReportService.class.getSimpleName());
    }
	
	@Override
	protected void doSync(Intent intent)
		          throws Exception{
		L.d(this,"Starting doSync");
        // The check runs before the intent is read, so no report is built unless the login state
        // is exactly the online value.
        if(YunzhaiProApplication.getInstance().isLogin()!=YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN) {
        	L.d(this,"doSync failed: not login");
        	return;
        }    
        
        // A missing extra reads as 0, which is a keep-alive; a value outside 0 to 2 matches no
        // case and sends nothing.
        int reportType = intent.getIntExtra(EXTRA_REPORT_TYPE, 0);
        
        mResolver = getContentResolver();
        NetworkExecutor executor=NetworkExecutor.newInstance(this,mResolver);
        
        // The executor's return value is not read, so each case ends the same way whatever the
        // request outcome.
        switch(reportType){
        case REPORT_TYPE_KEEP_ALIVE:
        	 ApiUserKeepAlive apiUserKeepAlive = new ApiUserKeepAlive();
        	 executor.execute(apiUserKeepAlive);
        	break;
        case REPORT_TYPE_TERM_INFO_NOTIFY:
        	ApiTermInfoNotify apiTermInfoNotify = new ApiTermInfoNotify();
       	    executor.execute(apiTermInfoNotify);
     	   break;
        case REPORT_TYPE_TERM_APP_NOTIFY:
        	ApiTermAppNotify apiTermAppNotify = new ApiTermAppNotify();
      	    executor.execute(apiTermAppNotify);
      	   break;
        }
            
        L.d(this,"Finish doSync");	
	}
}
