/*
 * Serves one of two requests chosen by the EXTRA_VER_TYPE extra: a version check or a download of
 * the install package, each done with a single NetworkExecutor call. Results go back through the
 * optional ResultReceiver from EXTRA_STATUS_RECEIVER, using STATUS_VER_CHECK and STATUS_VER_DOWN.
 */
package com.galnovia.yunzhai.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiVerCheck;
import com.galnovia.yunzhai.networkapi.ApiVerDown;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.util.L;

//版本更新服务
//检测是否有新版本，或拉取新安装包
public class GalnoviaUpdateService extends AbstractSyncService {
    
    private ContentResolver mResolver;
    
    public final static String EXTRA_VER_TYPE = "com.galnovia.yunzhai.extra.VER_CHECK_DOWN";
    public final static int STATUS_VER_CHECK = 4;
    public final static int STATUS_VER_DOWN = 5;
    
    public GalnoviaUpdateService() {
        super(GalnoviaUpdateService.class.getSimpleName());
    }
    
    @Override
    protected void doSync(Intent intent) throws Exception {
        L.d(this, "Starting doSync");
        
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER); 
        
        mResolver = getContentResolver();
        final NetworkExecutor executor = NetworkExecutor.newInstance(GalnoviaUpdateService.this,
                mResolver);

        // 1: 检测版本，其他: 下载安装包
        int type = intent.getIntExtra(EXTRA_VER_TYPE, 1);
        
        int apiResult;
        
        // Type 1, which is also the default when the extra is missing, checks the version; any
        // other value downloads.
        if(type==1) {
            ApiVerCheck mApiVerCheck = new ApiVerCheck();
            apiResult = executor.execute(mApiVerCheck);
            
            // A check result of 1 sends the version name and description as raw byte arrays. A
            // result of 0 only logs, and other results send nothing.
            if(receiver!=null && apiResult==1) {
                final Bundle params = new Bundle();
                params.putByteArray("ver_name", mApiVerCheck.VerName);
                params.putByteArray("ver_desc", mApiVerCheck.VerDesc);
                receiver.send(STATUS_VER_CHECK, params);
            }
            else if(apiResult==0) {
                L.d(this, "The current yunzhai is the latest");
            }
        }
        else {
            ApiVerDown mApiVerDown = new ApiVerDown();
            // The download is described entirely by ApiContract.ClientVersionInfo, starting at
            // offset 0 and covering FileLength bytes.
            mApiVerDown.latest_version = ApiContract.ClientVersionInfo.LatestVersion;
            mApiVerDown.start_pos = 0;
            mApiVerDown.length = ApiContract.ClientVersionInfo.FileLength;
            // Copies the first 16 bytes of FileMD5 into FID; this throws if either array is
            // shorter than 16.
            System.arraycopy(ApiContract.ClientVersionInfo.FileMD5, 0, mApiVerDown.FID, 0, 16);
            
            apiResult = executor.execute(mApiVerDown);
            
            // Here 0 is the result that sends STATUS_VER_DOWN with an empty bundle, whereas in the
            // check branch 1 sends the status.
            if(receiver!=null && apiResult==0) {
                receiver.send(STATUS_VER_DOWN, Bundle.EMPTY);
            }
        }
        
        L.d(this, "Finish doSync");
    }
}
