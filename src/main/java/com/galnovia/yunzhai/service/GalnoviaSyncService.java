/*
 * Runs one sync pass with the server for a logged-in user. It reads the server sync number and,
 * when that number differs from the local one, pages down directories, tags, info items, tag
 * associations and changed file descriptions. It then downloads file contents that have no local
 * path, uploads dirty info items and files, and reports deleted info items. The list pulls share
 * one paging pattern bounded by counts in ApiContract.ClientContractInfo, and they use the
 * NetworkExecutor built in doSync. Local rows carry dirty_flag and delete_flag markers that the
 * passes query on and clear only after a successful call, so rows that failed are picked up again
 * on a later run.
 */
package com.galnovia.yunzhai.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.networkapi.ApiGetDirList;
import com.galnovia.yunzhai.networkapi.ApiGetFile;
import com.galnovia.yunzhai.networkapi.ApiGetFileList;
import com.galnovia.yunzhai.networkapi.ApiGetInfoItemList;
import com.galnovia.yunzhai.networkapi.ApiGetSyncNo;
import com.galnovia.yunzhai.networkapi.ApiGetTagAssocList;
import com.galnovia.yunzhai.networkapi.ApiGetTagList;
import com.galnovia.yunzhai.networkapi.ApiInfoItemDelete;
import com.galnovia.yunzhai.networkapi.ApiPutFile;
import com.galnovia.yunzhai.networkapi.ApiPutFileDesc;
import com.galnovia.yunzhai.networkapi.ApiPutInfoItem;
import com.galnovia.yunzhai.networkapi.ApiPutSyncNo;
import com.galnovia.yunzhai.networkapi.NetworkExecutor;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

/**
 * 同步的服务类
 * 
 */
public class GalnoviaSyncService extends AbstractSyncService {

    /**
     * Resolver used by the query passes. doSync, doSyncUpload and doSyncDeleteInfo each assign it
     * from getContentResolver before use. The two download methods read it without assigning it,
     * so they must run after one of those.
     */
    private ContentResolver mResolver;

    /**
     * Column order for the file-table queries of the download passes. Each index constant below is
     * the position of its column in PROJECTION, so reordering one means changing the other.
     */
    private interface SyncFileQuery {

        String[] PROJECTION = new String[] {
                "_id", "cid", "cidx",
                "fid", "file_name", "size", "local_path"
        };

        int _ID = 0;
        int FILE_CID = 1;
        int FILE_CIDX = 2;
        int FILE_FID = 3;
        int FILE_NAME = 4;
        int FILE_SIZE = 5;
        int FILE_LOCAL_PATH = 6;
    }

    public GalnoviaSyncService() {
        super(GalnoviaSyncService.class.getSimpleName());
    }

    /**
     * Pages through the directory list until dirnum records have arrived or a page comes back
     * empty. It returns the first negative executor result, or else the last result; that is 0
     * when dirnum is 0 and no call is made. Example: with dirnum 250 and a first page of 100, the
     * next request starts at index 100 and asks for 150; a second page of 150 brings the total to
     * 250 and ends the loop.
     */
    private int doSyncDirList(NetworkExecutor executor) {
        int ApiResult = 0;
        int TotalGet = 0;
        int StartIndex = 0;
        int GetNum = ApiContract.ClientContractInfo.dirnum;
        L.d(this, "ApiGetDirList Starting: " + ApiContract.ClientContractInfo.dirnum);
        while (TotalGet < ApiContract.ClientContractInfo.dirnum) {
            // A new request object is built for each page, and its resp_returnnum is read only
            // after execute succeeds.
            ApiGetDirList mApiGetDirList = new ApiGetDirList(StartIndex, GetNum);
            ApiResult = executor.execute(mApiGetDirList);
            if (ApiResult < 0) {
                L.d(this, "doSync failed: ApiGetDirList failed");
                return ApiResult;
            } else {
                L.d(this, "ApiGetDirList Syncing: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
                if (mApiGetDirList.resp_returnnum == 0) {
                    break;// 返回为0，则表示已经全部返回，已经拿完
                }
                // The running total, the next offset and the remaining request size all move by
                // the page size, so GetNum stays equal to the starting count minus TotalGet.
                TotalGet = TotalGet + mApiGetDirList.resp_returnnum;
                StartIndex = StartIndex + mApiGetDirList.resp_returnnum;
                GetNum = GetNum - mApiGetDirList.resp_returnnum;
            }

        }
        L.d(this, "ApiGetDirList finish: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
        return ApiResult;
    }

    /**
     * Same paging loop as doSyncDirList, bounded by ClientContractInfo.tagnum and requesting tag
     * list pages.
     */
    private int doSyncTagList(NetworkExecutor executor) {
        int ApiResult = 0;
        int TotalGet = 0;
        int StartIndex = 0;
        int GetNum = ApiContract.ClientContractInfo.tagnum;
        L.d(this, "ApiGetTagList Starting: " + ApiContract.ClientContractInfo.tagnum);
        while (TotalGet < ApiContract.ClientContractInfo.tagnum) {
            ApiGetTagList mApiGetTagList = new ApiGetTagList(StartIndex, GetNum);
            ApiResult = executor.execute(mApiGetTagList);
            if (ApiResult < 0) {
                L.d(this, "doSync failed: ApiGetTagList failed");
                return ApiResult;
            } else {
                L.d(this, "ApiGetTagList Syncing: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
                if (mApiGetTagList.resp_returnnum == 0) {
                    break;// 返回为0，则表示已经全部返回，已经拿完
                }
                TotalGet = TotalGet + mApiGetTagList.resp_returnnum;
                StartIndex = StartIndex + mApiGetTagList.resp_returnnum;
                GetNum = GetNum - mApiGetTagList.resp_returnnum;
            }

        }
        L.d(this, "ApiGetTagList finish: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
        return ApiResult;
    }

    /**
     * Same paging loop, bounded by ClientContractInfo.infoitemnum, for info item pages.
     */
    private int doSyncInfoList(NetworkExecutor executor) {
        int ApiResult = 0;
        int TotalGet = 0;
        int StartIndex = 0;
        int GetNum = ApiContract.ClientContractInfo.infoitemnum;
        L.d(this, "ApiGetInfoItemList Starting: " + ApiContract.ClientContractInfo.infoitemnum);
        while (TotalGet < ApiContract.ClientContractInfo.infoitemnum) {
            ApiGetInfoItemList mApiGetInfoItemList = new ApiGetInfoItemList(StartIndex, GetNum);
            ApiResult = executor.execute(mApiGetInfoItemList);
            if (ApiResult < 0) {
                L.d(this, "doSync failed: ApiGetInfoItemList failed");
                return ApiResult;
            } else {
                L.d(this, "ApiGetInfoItemList Syncing: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
                if (mApiGetInfoItemList.resp_returnnum == 0) {
                    break;// 返回为0，则表示已经全部返回，已经拿完
                }
                TotalGet = TotalGet + mApiGetInfoItemList.resp_returnnum;
                StartIndex = StartIndex + mApiGetInfoItemList.resp_returnnum;
                GetNum = GetNum - mApiGetInfoItemList.resp_returnnum;
            }

        }
        L.d(this, "ApiGetInfoItemList finish: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
        return ApiResult;
    }

    /**
     * Same paging loop, bounded by ClientContractInfo.tagassocnum, for tag association pages.
     */
    private int doSyncTagAssocList(NetworkExecutor executor) {
        int ApiResult = 0;
        int TotalGet = 0;
        int StartIndex = 0;
        int GetNum = ApiContract.ClientContractInfo.tagassocnum;
        L.d(this, "ApiGetTagAssocList Starting: " + ApiContract.ClientContractInfo.tagassocnum);
        while (TotalGet < ApiContract.ClientContractInfo.tagassocnum) {
            ApiGetTagAssocList mApiGetTagAssocList = new ApiGetTagAssocList(StartIndex, GetNum);
            ApiResult = executor.execute(mApiGetTagAssocList);
            if (ApiResult < 0) {
                L.d(this, "doSync failed: ApiGetTagAssocList failed");
                return ApiResult;
            } else {
                L.d(this, "ApiGetTagAssocList Syncing: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
                if (mApiGetTagAssocList.resp_returnnum == 0) {
                    break;// 返回为0，则表示已经全部返回，已经拿完
                }
                TotalGet = TotalGet + mApiGetTagAssocList.resp_returnnum;
                StartIndex = StartIndex + mApiGetTagAssocList.resp_returnnum;
                GetNum = GetNum - mApiGetTagAssocList.resp_returnnum;
            }

        }
        L.d(this, "ApiGetTagAssocList finish: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
        return ApiResult;
    }

    /**
     * Same paging loop for file descriptions, bounded by filedescnum. Each page request passes
     * GET_FILE_TYPE_CHANGED with 0L as its second argument.
     */
    private int doSyncFileList(NetworkExecutor executor) {
        int ApiResult = 0;
        int TotalGet = 0;
        int StartIndex = 0;
        int GetNum = ApiContract.ClientContractInfo.filedescnum;
        L.d(this, "ApiGetFileList Starting: " + ApiContract.ClientContractInfo.filedescnum);
        while (TotalGet < ApiContract.ClientContractInfo.filedescnum) {
            ApiGetFileList mApiGetFileList = new ApiGetFileList(ApiGetFileList.GET_FILE_TYPE_CHANGED, 0L, StartIndex, GetNum);
            ApiResult = executor.execute(mApiGetFileList);
            if (ApiResult < 0) {
                L.d(this, "doSync failed: ApiGetFileList failed");
                return ApiResult;
            } else {
                L.d(this, "ApiGetFileList Syncing: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
                if (mApiGetFileList.resp_returnnum == 0) {
                    break;// 返回为0，则表示已经全部返回，已经拿完
                }
                TotalGet = TotalGet + mApiGetFileList.resp_returnnum;
                StartIndex = StartIndex + mApiGetFileList.resp_returnnum;
                GetNum = GetNum - mApiGetFileList.resp_returnnum;
            }

        }
        L.d(this, "ApiGetFileList finish: " + TotalGet + " StartIndex: " + StartIndex + " GetNum: " + GetNum);
        return ApiResult;
    }

    /**
     * Hands each file row that has cidx 2, delete_flag 0 and no local path to
     * GalnoviaSyncFileService, one ACTION_SYNC intent per row, pausing 100 ms between rows. Unlike
     * doSyncDsmlFile, it does not call the server itself or write local_path back.
     */
    private void doSyncDsmlFile_v1() {
        Cursor c = mResolver.query(GalnoviaContract.FileTable.CONTENT_URI, SyncFileQuery.PROJECTION,
                "(cidx=2) AND (delete_flag=0) AND (local_path is NULL) ", null, null);
        L.d(this, "Total " + c.getCount() + " file to fetch.");
        try {
            while (c.moveToNext()) {
                try {
                    // If the pause is interrupted, the row is skipped without starting its
                    // service.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }

                Intent fileServiceIntent = new Intent(
                        Intent.ACTION_SYNC, null, this, GalnoviaSyncFileService.class);
                // The extras carry the same cid, cidx, fid and size that doSyncDsmlFile passes to
                // ApiGetFile.
                fileServiceIntent.putExtra("cid", c.getLong(SyncFileQuery.FILE_CID));
                fileServiceIntent.putExtra("cidx", c.getInt(SyncFileQuery.FILE_CIDX));
                fileServiceIntent.putExtra("fid", c.getString(SyncFileQuery.FILE_FID));
                fileServiceIntent.putExtra("size", c.getLong(SyncFileQuery.FILE_SIZE));

                startService(fileServiceIntent);

                L.d(this, "Sync " + c.getPosition() + " of " + c.getCount()
                        + " File: " + c.getString(SyncFileQuery.FILE_NAME) + " FID: "
                        + c.getString(SyncFileQuery.FILE_FID) + " CID: "
                        + c.getLong(SyncFileQuery.FILE_CID) + " CIDX: "
                        + c.getInt(SyncFileQuery.FILE_CIDX) + " SIZE: "
                        + c.getLong(SyncFileQuery.FILE_SIZE));
            }
        } finally {
            // Closing in finally releases the cursor even if building an intent or starting the
            // service throws.
            c.close();
        }
    }
    
    /**
     * Downloads, one at a time through the given executor, every file row with cidx 2, delete_flag
     * 0 and no local path, and records where each one landed. A failed download leaves local_path
     * NULL, so the same row matches the query and is tried again on the next run.
     */
    private void doSyncDsmlFile(NetworkExecutor executor) {
        Cursor c = mResolver.query(GalnoviaContract.FileTable.CONTENT_URI, SyncFileQuery.PROJECTION,
                "(cidx=2) AND (delete_flag=0) AND (local_path is NULL) ", null, null);
        
        // A null cursor leaves nothing to read, so the pass ends without downloading.
        if(c!=null) {
            L.d(this, "doSyncDsmlFile Total " + c.getCount() + " file to fetch.");
        }
        else {
            return;
        }
        
        try {
            while (c.moveToNext()) {

                L.d(this, "Sync " + c.getPosition() + " of " + c.getCount()
                        + " File: " + c.getString(SyncFileQuery.FILE_NAME) + " FID: "
                                + c.getString(SyncFileQuery.FILE_FID) + " CID: "
                        + c.getLong(SyncFileQuery.FILE_CID) + " CIDX: "
                        + c.getInt(SyncFileQuery.FILE_CIDX) + " SIZE: "
                        + c.getLong(SyncFileQuery.FILE_SIZE));
                
                long cid = c.getLong(SyncFileQuery.FILE_CID);
                int cidx = c.getInt(SyncFileQuery.FILE_CIDX);
                long size = c.getLong(SyncFileQuery.FILE_SIZE);
                String strFid = c.getString(SyncFileQuery.FILE_FID);
                // The fid column holds hex text. ApiGetFile takes the raw bytes, while the
                // database update below still matches on the text form.
                byte[] fid = ByteUtils.hexStringToByteArray(strFid);
                
                // Offset 0 and the stored size request the whole file in one call.
                ApiGetFile mApiGetFile = new ApiGetFile(cid, cidx, fid, 0L, size);
                
                int apiResult = executor.execute(mApiGetFile);
                if(apiResult<0) {
                    // 文件下载失败
                    L.d(this, "Sync File failed: " + strFid);
                    continue;
                }
                
                L.d(this, "Sync File sucess:" + strFid);
                
                ContentValues cv = new ContentValues();
                // local_path comes from the finished ApiGetFile; writing it is what drops the row
                // from the next query.
                cv.put("local_path", mApiGetFile.local_path);
                
                // Matching by fid updates every row with that fid, not only the row at the
                // cursor's _id.
                int fileRet = mResolver.update(GalnoviaContract.FileTable.CONTENT_URI, cv, "fid=?", new String[] { strFid });
                L.d(this, fileRet>=1?"Update File db success: "+strFid:"Update File db failed: "+strFid);
            }
        } finally {
            c.close();
        }
    }

    private int doPutDir() {
        return 0;
    }

    private int doPutTag() {
        return 0;
    }

    private int doPutTagAssoc() {
        return 0;
    }

    private int doPutInfo() {
        return 0;
    }

    private int doPutFile() {
        return 0;
    }

    /**
     * Pushes local changes in two passes: first info items that are dirty and not deleted, then
     * every dirty file row. dirty_flag is cleared only after the server accepts each one. The info
     * pass runs first, so its cid rewrites are already in FileTable when the file query reads its
     * rows.
     */
    private void doSyncUpload() {
        L.d(this, "doSyncUpload Start.");
        
        // Builds its own resolver and executor, so this pass does not rely on the executor from
        // doSync.
        mResolver = getContentResolver();
        final NetworkExecutor executor = NetworkExecutor.newInstance(GalnoviaSyncService.this,
                mResolver);
        
        // 同步信息项
        Cursor c = mResolver.query(GalnoviaContract.InfoTable.CONTENT_URI, null, "dirty_flag=1 and delete_flag=0", null, null);
        
        // A null cursor ends the whole method, which skips the file pass as well.
        if(c!=null) {
            L.d(this, "doSyncUpload Total " + c.getCount() + " file to fetch.");
        }
        else {
            return;
        }
        
        while(c.moveToNext()) {
            // The row's current cid is its local key; it is needed again below to find the rows to
            // rewrite.
            long local_cid = c.getLong(c.getColumnIndex("cid"));
            
            L.d(this, "process local_cid: "+local_cid);
            
            // 生成API并上传
            ApiPutInfoItem mApiPutInfoItem = new ApiPutInfoItem(c);
            int apiResult = executor.execute(mApiPutInfoItem);
            
            if(apiResult<0) {
                L.w(this, "doSyncUpload: ApiPutInfoItem failed "+apiResult);
                continue;// 失败，跳过
            }
            
            // The server answers with its own cid for the item, which replaces the local one.
            long global_cid = mApiPutInfoItem.resp_cid;
            
            L.d(this, "process global_cid: "+global_cid);
            
            // 更新状态
            // 更新InfoTable
            ContentValues cvInfo = new ContentValues();
            cvInfo.put("dirty_flag", 0);// 不需要同步
            cvInfo.put("cid", global_cid);// 更新主键
            
            // Rewrites by the old cid. For example, a local cid 5 answered with server cid 900
            // turns every InfoTable and FileTable row with cid 5 into cid 900. A row whose put
            // failed keeps its local cid and dirty flag and is sent again next run.
            int infoRet = mResolver.update(GalnoviaContract.InfoTable.CONTENT_URI, cvInfo, "cid="+local_cid, null);
            
            L.d(this, "process info rows: "+infoRet);
            
            // 更新FileTable
            ContentValues cvFile = new ContentValues();
            cvFile.put("cid", global_cid);// 更新外键
            
            // File rows that point at the item move to the server cid with it; their dirty flags
            // are left unchanged.
            int fileRet = mResolver.update(GalnoviaContract.FileTable.CONTENT_URI, cvFile, "cid="+local_cid, null);
            
            L.d(this, "process file rows: "+fileRet);
            
        }
        
        c.close();
        
        
        // 同步文件信息
        c = mResolver.query(GalnoviaContract.FileTable.CONTENT_URI, null, "dirty_flag=1", null, null);
        
        if(c!=null) {
            L.d(this, "doSyncUpload Total " + c.getCount() + " file to fetch.");
        }
        else {
            return;
        }
        
        while(c.moveToNext()) {
            // The fid is kept to find this row again in the final update.
            String fid = c.getString(c.getColumnIndex("fid"));
            
            L.d(this, "process fid: "+fid);

            // 生成API并上传
            ApiPutFileDesc mApiPutFileDesc = new ApiPutFileDesc(c);
            int apiResult = executor.execute(mApiPutFileDesc);
            
            if(apiResult<0) {
                L.w(this, "doSyncUpload: ApiPutFileDesc failed "+apiResult);
                continue;// 失败，跳过
            }
            
            // 生成API并上传
            ApiPutFile mApiPutFile = new ApiPutFile(c);
            apiResult = executor.execute(mApiPutFile);
            
            if(apiResult<0) {
                L.w(this, "doSyncUpload: ApiPutFile failed "+apiResult);
                continue;// 失败，跳过
            }
            
            // 更新状态
            ContentValues cv = new ContentValues();
            cv.put("dirty_flag", 0);// 不需要同步
            // The sync number saved is the one returned by the description call, not by the
            // content upload.
            cv.put("sync_num", mApiPutFileDesc.resp_filesyncno);// 更新同步号
            
            int infoRet = mResolver.update(GalnoviaContract.FileTable.CONTENT_URI, cv, "fid=?", new String[] { fid });
            
            L.d(this, "process file rows: "+infoRet);
        }
        
        c.close();
        
        L.d(this, "doSyncUpload Finish.");
    }
    
    /**
     * Tells the server about info items that are marked delete_flag 2 and are still dirty, one
     * ApiInfoItemDelete per cid. On success only dirty_flag is cleared. The row stays in InfoTable
     * with delete_flag 2, which keeps it out of both this query and the upload query afterwards.
     */
    private void doSyncDeleteInfo() {
        L.d(this, "doSyncDeleteInfo Start.");
        
        mResolver = getContentResolver();
        final NetworkExecutor executor = NetworkExecutor.newInstance(GalnoviaSyncService.this,
                mResolver);
        
        // 同步已删除的信息项
        Cursor c = mResolver.query(GalnoviaContract.InfoTable.CONTENT_URI, null, "dirty_flag=1 and delete_flag=2", null, null);
        
        if(c!=null) {
            L.d(this, "doSyncDeleteInfo Total " + c.getCount() + " file to fetch.");
        }
        else {
            return;
        }
        
        while(c.moveToNext()) {
            long cid = c.getLong(c.getColumnIndex("cid"));
            
            L.d(this, "process cid: "+String.valueOf(cid));
            
            // 生成API并上传
            ApiInfoItemDelete mApiInfoItemDelete = new ApiInfoItemDelete(cid);
            int apiResult = executor.execute(mApiInfoItemDelete);
            
            if(apiResult<0) {
                L.w(this, "doSyncUpload: ApiPutInfoItem failed "+apiResult);
                continue;// 失败，跳过
            }
            
            // 更新状态
            // 更新InfoTable
            ContentValues cv = new ContentValues();
            cv.put("dirty_flag", 0);// 不需要同步
            
            // The cid is the value read from this row, so the update touches only rows with that
            // cid.
            int infoRet = mResolver.update(GalnoviaContract.InfoTable.CONTENT_URI, cv, "cid="+String.valueOf(cid), null);
            
            L.d(this, "process info rows: "+infoRet);
            
        }
        
        c.close();
        
        L.d(this, "doSyncDeleteInfo Finish.");
    }

    /**
     * Runs only for an online user; otherwise it broadcasts ACCESS_DENIED and does nothing else.
     * The five list pulls run only when the local and server sync numbers differ, and they stop at
     * the first failure. The download, upload and delete passes run on every online call whose
     * ApiGetSyncNo succeeded. A failed sync number call, pull or put ends the run with an
     * exception carrying the error's description, which the receiver gets as an error.
     */
    @Override
    protected void doSync(Intent intent) throws Exception {
        L.d(this, "Starting doSync");

        int ApiResult = 0;

        if (YunzhaiProApplication.getInstance().isLogin() != YunzhaiProApplication.LOGIN_STATE_USER_ONLIEN) {
            L.d(this, "doSync failed: not login,sendBroadcast com.galnovia.yunzhai.action.ACCESS_DENIED");
            sendBroadcast(new Intent("com.galnovia.yunzhai.action.ACCESS_DENIED"));
            return;
        }

        // Sets mResolver before doSyncDsmlFile reads it. The executor built here serves the sync
        // number calls, the list pulls and the download pass.
        mResolver = getContentResolver();
        final NetworkExecutor executor = NetworkExecutor.newInstance(GalnoviaSyncService.this,
                mResolver);

        ApiGetSyncNo mApiGetSyncNo = new ApiGetSyncNo();
        ApiResult = executor.execute(mApiGetSyncNo);
        if (ApiResult < 0) {
            L.d(this, "doSync failed: ApiGetSyncNo failed");
            throw new ApiContract.HandlerException(ApiContract.getErrorDescription(ApiResult));
        }

        // Equal numbers skip all five pulls and the sync number write, but not the file passes
        // below.
        if (ApiContract.ClientContractInfo.local_sync_no == ApiContract.ClientContractInfo.server_sync_no) {
            L.d(this, "doSync failed: already latest");
        } else {
            // The pulls run in a fixed order: directories, tags, info items, tag associations,
            // then file descriptions.
            ApiResult = doSyncDirList(executor);
            if (ApiResult < 0) {
                throw new ApiContract.HandlerException(ApiContract.getErrorDescription(ApiResult));
            }

            ApiResult = doSyncTagList(executor);
            if (ApiResult < 0) {
                throw new ApiContract.HandlerException(ApiContract.getErrorDescription(ApiResult));
            }

            ApiResult = doSyncInfoList(executor);
            if (ApiResult < 0) {
                throw new ApiContract.HandlerException(ApiContract.getErrorDescription(ApiResult));
            }

            ApiResult = doSyncTagAssocList(executor);
            if (ApiResult < 0) {
                throw new ApiContract.HandlerException(ApiContract.getErrorDescription(ApiResult));
            }

            ApiResult = doSyncFileList(executor);
            if (ApiResult < 0) {
                throw new ApiContract.HandlerException(ApiContract.getErrorDescription(ApiResult));
            }

            // The local number is set to the server's before ApiPutSyncNo is built and executed.
            ApiContract.ClientContractInfo.local_sync_no = ApiContract.ClientContractInfo.server_sync_no;
            ApiPutSyncNo mApiPutSyncNo = new ApiPutSyncNo();
            ApiResult = executor.execute(mApiPutSyncNo);
            if (ApiResult < 0) {
                L.d(this, "doSync failed: ApiPutSyncNo failed");
                throw new ApiContract.HandlerException(ApiContract.getErrorDescription(ApiResult));
            }
        }
        
        doSyncDsmlFile(executor);
        
        // doSyncUpload and doSyncDeleteInfo each fetch the resolver again and build their own
        // executor instead of reusing this one.
        doSyncUpload();
        
        doSyncDeleteInfo();

        L.d(this, "Finish doSync");
    }
}
