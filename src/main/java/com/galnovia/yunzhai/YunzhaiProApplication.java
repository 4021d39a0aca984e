/*
 * Holds the process-wide application object, which keeps the login state and a per-user
 * DataStorage and hands out that storage's caches and database. Setting the login state opens a
 * storage for the current uid or closes the old one, then broadcasts the new state. An
 * access-denied broadcast makes the registered receiver reload the saved credentials. Without them
 * it clears the account; with them it marks the user offline and logs in again on a background
 * thread. A successful login marks the user online, saves the user info and starts the report and
 * sync services.
 */
package com.galnovia.yunzhai;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.galnovia.yunzhai.localcache.DataStorage;
import com.galnovia.yunzhai.localcache.MediaCache;
import com.galnovia.yunzhai.localcache.TempCache;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiUserLogin;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.service.GalnoviaReportService;
import com.galnovia.yunzhai.service.GalnoviaSyncService;
import com.galnovia.yunzhai.util.L;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are sent by mail, and the user is told by a toast whose text is the
 * crash_toast_text string.
 */
@ReportsCrashes (
		formKey = "",
		mailTo = "crash-reports@mail.example",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text)
public class YunzhaiProApplication extends Application{

    // setLogin treats every value other than LOGIN_STATE_NO_USER_ACCOUNT as needing an open
    // storage.
    public static int LOGIN_STATE_NO_USER_ACCOUNT = 0;
    public static int LOGIN_STATE_USER_OFFLINE = 1;
    public static int LOGIN_STATE_USER_ONLIEN = 2;

    // Set in onCreate, so getInstance returns null until the application has been created.
    private static YunzhaiProApplication mDxApp = null;
    // Null while there is no user account; replaced with a new storage on each setLogin call with
    // another state.
    private DataStorage mDataStorage = null;
    private int mLoginState = LOGIN_STATE_NO_USER_ACCOUNT;

    public static YunzhaiProApplication getInstance() {
    	return mDxApp;
    }	
	
	@Override
	public void onCreate() {	    
		// Crash reporting is started before anything else in startup, so failures in the rest of
		// onCreate are reported.
		ACRA.init(this);
		super.onCreate();
		
		// Stored before the receiver is registered, because the receiver and its login thread
		// reach the application through this field.
		mDxApp = this;	

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galnovia.yunzhai.action.ACCESS_DENIED");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// The login state and the storage are set by the UI and by the relogin thread and read by
	// the provider on any thread, so they are read and swapped under the application's lock.
	public synchronized int isLogin() {
	    return mLoginState;
	}
	
	// Each call with a state other than no-account builds a new storage, even if the state is
	// unchanged. For example, the relogin path calls this with offline and then online, which
	// opens the storage twice. The new state is then broadcast as the login_state extra.
	public synchronized void setLogin(int loginState) {
        mLoginState = loginState;
      	    
        if(mLoginState != LOGIN_STATE_NO_USER_ACCOUNT){
            // The storage replaced is closed first, so its database is not left open.
            if(mDataStorage != null) {
                mDataStorage.close();
            }
            // The uid is read as it stands at this call, so a caller that changes the uid must do
            // so before calling.
            mDataStorage = new DataStorage(this, String.valueOf(ApiContract.ClientContractInfo.uid));
        }else{
        	if(mDataStorage != null) {
        		mDataStorage.close();
        		mDataStorage = null;
        	}
        }   

        Intent loginStateIntent = new Intent("com.galnovia.yunzhai.action.LOGIN_STATE");
        loginStateIntent.putExtra("login_state", mLoginState);
        sendBroadcast(loginStateIntent);
	}
	
	// Uses external storage when it is mounted, else the app's internal files directory, and
	// appends galnovia. For example, without a card the result is the files path followed by
	// /galnovia. The directory is created if it is missing.
	public String getStoreDir() {

		File file;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			file = Environment.getExternalStorageDirectory();
		} else {
			file = getApplicationContext().getFilesDir();
		}

		String path = file.getPath() + "/galnovia";
		File tmpFile = new File(path);
		if (!tmpFile.isDirectory()) {
			tmpFile.mkdirs();
		}

		return path;
	}

	// Returns null when there is no user account, so callers must check the result.
	public synchronized DataStorage getDataStorage() {
	    return mDataStorage;
	}
	
	// This method and the two after it return null, and log a warning, when no storage is open.
	public synchronized TempCache getTempCache() {
	    TempCache cache = null;
	    if(mDataStorage != null) {
	       cache = mDataStorage.getTempCache();
	    }else {
	       L.w(this, "getInfoCache failed: mDataStorage is null");
	    }
	    
	    return cache;
	}
	
	public synchronized MediaCache getMediaCache() {
	    MediaCache cache = null;
	    if(mDataStorage != null) {
	       cache = mDataStorage.getMediaCache();
	    }else {
	       L.w(this, "getMediaCache failed: mDataStorage is null");
	    }
	    
	    return cache;
	}
	
	public synchronized SQLiteDatabase getCurrentDB() {
	    SQLiteDatabase database = null;
	    if(mDataStorage != null) {
	        database = mDataStorage.getCurrentDB();
	    }else {
	       L.w(this, "getCurrentDB failed: mDataStorage is null");
	    }

	    return database;
	}
	
	// Logs in again with the saved credentials when access is denied.
	private BroadcastReceiver receiver = new BroadcastReceiver() {	
		
		@Override
	    public void onReceive(Context context, Intent intent) {
	      // Only the access-denied action starts a relogin; any other action is just logged.
	      if ("com.galnovia.yunzhai.action.ACCESS_DENIED".equals(intent.getAction())) {
	    	  L.d(this, "BroadcastReceiver: com.galnovia.yunzhai.action.ACCESS_DENIED");
	    	  
	    	  // The saved credentials are reloaded first, so the check below sees the latest
	    	  // stored name and password.
	    	  ApiContract.ClientContractInfo.loadUserInfo();
	    	  final String last_user_name = ApiContract.ClientContractInfo.last_user_name;
	    	  final String last_user_passwd = ApiContract.ClientContractInfo.last_user_passwd;
	    	  
	    	  // With both a name and a password saved, the state drops to offline at once while
	    	  // the login runs; otherwise the account is cleared.
	    	  if( !last_user_name.equals("") && !last_user_passwd.equals("")) {
	    		  mDxApp.setLogin(LOGIN_STATE_USER_OFFLINE);
	    		  
	    		  // The network login runs on a new thread, so it does not block the receiver.
	    		  Thread loginThread = new Thread(new Runnable() {	      
	      			@Override
	      			public void run() {
	      			   NetworkExecutor networkExecutor = NetworkExecutor.newInstance(mDxApp, getContentResolver());
	         	       
	      			   ApiUserLogin apiUserlogin = new ApiUserLogin(ApiContract.ClientContractInfo.last_user_name,
	      					   ApiContract.ClientContractInfo.last_user_passwd);
	         	          
	         	       int result = networkExecutor.execute(apiUserlogin);
	         	          
	         	       // Zero means the login succeeded.
	         	       if(result == 0) {

	         	    	   mDxApp.setLogin(LOGIN_STATE_USER_ONLIEN);
	         	    	   ApiContract.ClientContractInfo.loadCurrentUid();
	         	    	   ApiContract.ClientContractInfo.saveUserInfo();

	         	    	   // Each resync flag set to 1 in the login response starts the report
	         	    	   // service with its own report type.
	         	    	   if(apiUserlogin.resp_resyncterm == 1) {
	           	                Intent reportIntent = new Intent(mDxApp, GalnoviaReportService.class);
	           	                reportIntent.putExtra(GalnoviaReportService.EXTRA_REPORT_TYPE, GalnoviaReportService.REPORT_TYPE_TERM_INFO_NOTIFY);
	           	                mDxApp.startService(reportIntent);
	         	    	   }
		         	       if(apiUserlogin.resp_resyncapp == 1) {
		           	                Intent reportIntent = new Intent(mDxApp, GalnoviaReportService.class);
		           	                reportIntent.putExtra(GalnoviaReportService.EXTRA_REPORT_TYPE, GalnoviaReportService.REPORT_TYPE_TERM_APP_NOTIFY);
		           	                mDxApp.startService(reportIntent);
		         	    	   }	         	    	   
	     	               
	     	                // The sync service is started after every successful login.
	     	                Intent serviceIntent = new Intent(mDxApp, GalnoviaSyncService.class);
	     	                mDxApp.startService(serviceIntent);

	     	                
	         	       }else if(result == ApiContract.DSTPServerErrorCode.DSTP_EC_USER_PASSWORD_INCORRECT) {
	         	    	   // A wrong password clears the account; any other error leaves the state
	         	    	   // offline.
	         	    	   YunzhaiProApplication.getInstance().setLogin(YunzhaiProApplication.LOGIN_STATE_NO_USER_ACCOUNT);   
	         	       }
	     		    }
	         	  });
	         	  
	         	  loginThread.start();
	    	  }else {
	    		  mDxApp.setLogin(LOGIN_STATE_NO_USER_ACCOUNT);
	    	  }
	      } else {
	    	  L.d(this, "BroadcastReceiver: unknown");
	      }
	    }
	};
	
}
