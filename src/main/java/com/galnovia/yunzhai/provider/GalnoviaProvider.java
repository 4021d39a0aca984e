/*
 * Exposes the app's SQLite tables (tags, dirs, info records, info-tag links, files, users and
 * favorites) through URIs, and hands out cached content files for reading. Every call maps its URI
 * to an integer code through sUriMatcher. query builds its table and clause with
 * buildExpandedSelection, which also knows the tag/dir-to-info paths and title search, while
 * update and delete use the narrower buildSimpleSelection. The database is fetched from the
 * application on each call, and each method gives up with null or 0 when there is none. openFile
 * reads the file row through this provider's own query, starts GalnoviaSyncFileService when no
 * usable cached copy exists, and broadcasts the outcome for the main content file.
 */
package com.galnovia.yunzhai.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.service.GalnoviaSyncFileService;
import com.galnovia.yunzhai.util.DSMLParser;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.SelectionBuilder;

import java.io.File;
import java.io.FileNotFoundException;

public class GalnoviaProvider extends ContentProvider {
	/**
	 * Built once when the class loads; every CRUD method and getType resolve URIs through it, and
	 * a URI matching none of the patterns yields NO_MATCH, which lands in each switch's default
	 * branch and throws.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();
	
	/**
	 * Codes are grouped by hundreds per table: the base code is the whole table, base+1 a single
	 * row addressed by key, and base+2 the info rows belonging to that tag or dir.
	 */
	private static final int TABLE_TAG=201;
	private static final int TABLE_TAG_ID=202;
	private static final int TABLE_TAG_ID_INFO=203;
	private static final int TABLE_DIR = 101;
	private static final int TABLE_DIR_ID = 102;
	private static final int TABLE_DIR_ID_INFO = 103;
	private static final int TABLE_INFO=301;
	private static final int TABLE_INFO_ID=302;
	private static final int TABLE_INFO_TAG=401;
	private static final int TABLE_INFO_TAG_ID=402;
	private static final int TABLE_FILE=501;
	private static final int TABLE_FILE_ID=502;
	private static final int TABLE_USER=601;
	private static final int TABLE_USER_ID=602;
	private static final int TABLE_FAVORITE_INFO=701;
	private static final int TABLE_FAVORITE_INFO_ID=702;
	
	
	/**
	 * Only query handles this code; getType, update and delete have no case for it and throw.
	 */
	private static final int SEARCH_SUGGEST = 1000;
	private static UriMatcher buildUriMatcher(){
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = GalnoviaContract.AUTHORITY;
		
		matcher.addURI(authority, "tag", TABLE_TAG);
		matcher.addURI(authority, "tag/*", TABLE_TAG_ID);
		matcher.addURI(authority, "tag/*/info", TABLE_TAG_ID_INFO);
		matcher.addURI(authority, "dir", TABLE_DIR);
		matcher.addURI(authority, "dir/*", TABLE_DIR_ID);
		matcher.addURI(authority, "dir/*/info", TABLE_DIR_ID_INFO);
		matcher.addURI(authority, "info", TABLE_INFO);
		matcher.addURI(authority, "info/*", TABLE_INFO_ID);
		matcher.addURI(authority, "info_tag", TABLE_INFO_TAG);
		matcher.addURI(authority, "info_tag/*", TABLE_INFO_TAG_ID);
		matcher.addURI(authority, "file", TABLE_FILE);
		matcher.addURI(authority, "file/*", TABLE_FILE_ID);
		matcher.addURI(authority, "users", TABLE_USER);
		matcher.addURI(authority, "users/*", TABLE_USER_ID);
		// The "*" segment is the search text, read back with getLastPathSegment in
		// buildExpandedSelection.
		matcher.addURI(authority, "search/*", SEARCH_SUGGEST);
		matcher.addURI(authority, "favoriteinfo", TABLE_FAVORITE_INFO);
		matcher.addURI(authority, "favoriteinfo/*", TABLE_FAVORITE_INFO_ID);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		return true;
	}
	
	/**
	 * Broadcast to listeners waiting for a requested file; success is passed as 1 or 0 and errMsg
	 * carries the reason on failure (empty on success).
	 */
	private void sendSyncFileResult(long cid,int cidx,String strFid,int success,String errMsg){
		// Only the main content file (cidx 1) reports its result
		if(cidx==1)
		{	
			Intent it=new Intent("com.galnovia.yunzhai.action.OnGetFile");
			it.putExtra("success", success);
			it.putExtra("errmsg", errMsg);
			it.putExtra("cid", cid);
			it.putExtra("cidx", cidx);
			it.putExtra("fid", strFid);
			getContext().sendBroadcast(it);
			
			L.d(this,"sendSyncFileResult: sucecess:"+success+" errMsg:"+errMsg);
		}
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		// Only callers running under this app's own uid may open files; anyone else gets null with
		// no broadcast.
		if (android.os.Process.myUid() != Binder.getCallingUid()) {
            L.w(this," Permission denied for " + uri + ": " + mode);
            return null;
        }
        // Only plain read mode is served, since the descriptor below is always opened read-only.
        if (!"r".equals(mode)) {
            L.w(this," Bad mode for " + uri + ": " + mode);
            return null;
        }
        
        String fid = GalnoviaContract.FileTable.getFileId(uri);
        String file_path=null;
        long   size=0;
        long   cid=0;
        int  cidx=0;
        Intent syncIntent=null;

        // Goes through this class's query, so a missing database surfaces here as a null cursor;
        // only the first matching row's columns are read, in this projection order.
        Cursor c = query(GalnoviaContract.FileTable.CONTENT_URI,
        		new String[]{
                		"cid",
                		"cidx",
                		"size",
                		"local_path"},
                "fid=?",
                new String[]{fid}, 
                null);
        // Failures found before the row is read report cidx 1 with cid 0 so the broadcast in
        // sendSyncFileResult still fires for waiting listeners.
        if (null==c) {
        	L.w(this,"openFile Cursor is null,fid="+fid);
        	sendSyncFileResult(0, 1, fid, 0,"查询数据库失败");
            return null;
        } 
        if(0==c.getCount()){
        	L.w(this,"openFile Cursor count is 0,fid="+fid);
        	sendSyncFileResult(0, 1, fid, 0,"查询信息记录失败");
        	c.close();
        	return null;
        }
        
        try {
            // If the cursor cannot be positioned, cid, cidx and size stay 0 and file_path stays
            // null, which sends control into the sync branch below.
            if (c.moveToFirst()) {
            	cid=c.getLong(0);
            	cidx=c.getInt(1);
            	size=c.getLong(2);
            	file_path=c.getString(3);
            }else{
            	L.w(this,"openFile Cursor count is 0,fid="+fid);
            }
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	c.close();
        }
        
        L.d(this," openFile: FID: "+fid+" CIDX: "+cidx+" CID: "+cid+" SIZE: "+size+" LOCAL_PATH: "+file_path);
        // No local copy recorded yet: a download is requested from GalnoviaSyncFileService with
        // the row's identifiers and expected size, and the caller gets null at once without any
        // broadcast.
        if( file_path==null){
        	syncIntent= new Intent(Intent.ACTION_SYNC,null,getContext(),GalnoviaSyncFileService.class);
            syncIntent.putExtra("cid",cid);
            syncIntent.putExtra("cidx",cidx);
            syncIntent.putExtra("fid",fid);
            syncIntent.putExtra("size",size);
            getContext().startService(syncIntent);
            return null;
        }
        File cache_file=new File(file_path);
        // A recorded path whose file is missing or zero bytes long is treated like no copy at all
        // and triggers the same sync request.
        if( cache_file==null || (!cache_file.exists()) || (0==cache_file.length()) ){
        	syncIntent= new Intent(Intent.ACTION_SYNC,null,getContext(),GalnoviaSyncFileService.class);
            syncIntent.putExtra("cid",cid);
            syncIntent.putExtra("cidx",cidx);
            syncIntent.putExtra("fid",fid);
            syncIntent.putExtra("size",size);
            getContext().startService(syncIntent);
        	return null;
        }
        
        File dsml_file=null;
        // The main content file is preprocessed before it is handed out
        if(cidx==1){
        	dsml_file=DSMLParser.preProcess(file_path);
        }else{
        	dsml_file=cache_file;
        }
        
        // Returns null with no broadcast when preprocessing yields nothing.
        if(dsml_file==null){
        	return null;
        }
        
        ParcelFileDescriptor pfd = null;
        try {
        	// For example, a row with cidx 1 and an existing non-empty local file is preprocessed,
        	// opened read-only and followed by a success broadcast; a row with cidx 2 opens the
        	// cached file itself with no broadcast.
        	pfd = ParcelFileDescriptor.open(dsml_file, ParcelFileDescriptor.MODE_READ_ONLY);
        	if(cidx==1){
    			sendSyncFileResult(cid, cidx, fid, 1,"");
    		}
        	return pfd;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        }
        return null;
    }

	@Override
	public String getType(Uri uri) {
		// Single-row and tag/dir-to-info URIs report an item MIME type, whole tables a dir type;
		// the two ".../info" sub-paths report the info item type.
		int match=sUriMatcher.match(uri);
		switch(match){
			case TABLE_TAG_ID:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.tag";
			case TABLE_TAG:return "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.tag";
			case TABLE_TAG_ID_INFO:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.info";
			case TABLE_DIR_ID:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.dir";
			case TABLE_DIR:return "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.dir";
			case TABLE_DIR_ID_INFO:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.info";
			case TABLE_INFO_ID:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.info";
			case TABLE_INFO:return "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.info";
			case TABLE_INFO_TAG_ID:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.info_tag";
			case TABLE_INFO_TAG:return "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.info_tag";
			case TABLE_FILE_ID:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.file";
			case TABLE_FILE:return "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.file";
			case TABLE_USER_ID:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.user";
			case TABLE_USER:return "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.user";
			case TABLE_FAVORITE_INFO_ID:return "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.favoriteinfo";
			case TABLE_FAVORITE_INFO:return "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.favoriteinfo";
			// Search URIs also fall through to here.
			default:throw new IllegalArgumentException("Unknown URI "+uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		final int match=sUriMatcher.match(uri);
		
		// No database means no cursor; openFile relies on this null to report a failed lookup.
		final SQLiteDatabase db=YunzhaiProApplication.getInstance().getCurrentDB();
		if(null==db)
		{
			return null;
		}
		
		final ContentResolver contentResolver=getContext().getContentResolver();
		// The caller's selection and arguments are handed to the builder after the URI-derived
		// table and clause.
		final SelectionBuilder builder = buildExpandedSelection(uri, match);
		Cursor c = builder.where(selection, selectionArgs).query(db,projection, sortOrder);
		// Lets the cursor observe this URI, so notifyChange calls made by insert, update and
		// delete on the same URI refresh it.
		c.setNotificationUri(contentResolver, uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int match=sUriMatcher.match(uri);
		
		final SQLiteDatabase db=YunzhaiProApplication.getInstance().getCurrentDB();
		if(null==db)
		{
			return null;
		}
		long rowId=-1;
		Cursor c=null;
		// Each branch is an upsert keyed on the table's id columns: if exactly one row already
		// matches the key it is updated, otherwise the values are inserted, and insertOrThrow
		// raises on a constraint failure. The key values are read from values, so they must be
		// present there.
		switch(match){
		case TABLE_TAG:
			c=db.query("tag", null, 
					"tid="+values.getAsString("tid"), 
					null, null, null, null);
			// Zero matches, or more than one, both take the insert path.
			if(c.getCount()==1){
				rowId=db.update("tag", values, 
						"tid="+values.getAsString("tid"), 
						null);
				L.d(this,"update tag "+rowId+" for "+values.getAsString("tid"));
			}else{
				rowId=db.insertOrThrow("tag", null, values);
			}
			c.close();
			getContext().getContentResolver().notifyChange(uri,null);
			// The returned URI is built from the key in values, not from rowId, which on the
			// update path holds a row count.
			return GalnoviaContract.TagTable.buildTagUri(values.getAsString("tid"));
		case TABLE_DIR:
			c=db.query("dir", null, 
					"did="+ values.getAsString("did"), 
					null, null, null, null);
			if(c.getCount()==1){
				rowId=db.update("dir", values, 
						"did="+ values.getAsString("did"), 
						null);
			}else{
				rowId=db.insertOrThrow("dir", null, values);
			}
			c.close();
			getContext().getContentResolver().notifyChange(uri,null);
			return GalnoviaContract.DirTable.buildDirUri(values.getAsString("did"));
		case TABLE_INFO:
			c=db.query("info", null, 
						"cid="+ values.getAsString("cid"), 
						null, null, null, null);
			if(c.getCount()==1){
				rowId=db.update("info", values, 
						"cid="+ values.getAsString("cid"), 
						null);
			}else{
				rowId=db.insertOrThrow("info", null, values);
			}
			c.close();
			getContext().getContentResolver().notifyChange(uri,null);
			return GalnoviaContract.InfoTable.buildInfoUri(values.getAsString("cid"));
		case TABLE_INFO_TAG:
			c=db.query("info_tag", null, 
						"cid="+ values.getAsString("cid") + " and "+
						"tid="+ values.getAsString("tid"), 
						null, null, null, null);
			if(c.getCount()==1){
				rowId=db.update("info_tag", values, 
						"cid="+ values.getAsString("cid") + " and "+
						"tid="+ values.getAsString("tid"), 
						null);
			}else{
				rowId=db.insertOrThrow("info_tag", null, values);
			}
			c.close();
			getContext().getContentResolver().notifyChange(uri,null);
			// info_tag rows are keyed on the cid and tid pair, but the returned URI carries only
			// the tid.
			return GalnoviaContract.InfoTagTable.buildInfoTagUri(values.getAsString("tid"));
		case TABLE_FILE:
			// The file key combines fid, quoted as text, with cid, so the same fid can exist under
			// different cids.
			c=db.query("file", null, 
						"fid='"+ values.getAsString("fid") + "'" + " and "+
						"cid="+ values.getAsString("cid"), 
						null, null, null, null);
			if(c.getCount()==1){
				rowId=db.update("file", values, 
						"fid='"+ values.getAsString("fid") + "'" + " and "+
						"cid="+ values.getAsString("cid"), 
						null);
			}else{
				rowId=db.insertOrThrow("file", null, values);
			}
			c.close();
			getContext().getContentResolver().notifyChange(uri,null);
			
			return GalnoviaContract.FileTable.buildFileUri(values.getAsString("fid"));
		case TABLE_USER:
			c=db.query("users", null, 
						"uid="+ values.getAsString("uid"),
						null, null, null, null);
			if(c.getCount()==1){
				rowId=db.update("users", values, 
						"uid="+ values.getAsString("uid"), 
						null);
			}else{
				rowId=db.insertOrThrow("users", null, values);
			}
			c.close();
			getContext().getContentResolver().notifyChange(uri,null);
			
			return GalnoviaContract.UsersTable.buildUserUri(values.getAsString("uid"));
			case TABLE_FAVORITE_INFO:
			c=db.query("favoriteinfo", null, 
						"cid="+ values.getAsString("cid"),
						null, null, null, null);
			if(c.getCount()==1){
				rowId=db.update("favoriteinfo", values, 
						"cid="+ values.getAsString("cid"), 
						null);
			}else{
				rowId=db.insertOrThrow("favoriteinfo", null, values);
			}
			c.close();
			getContext().getContentResolver().notifyChange(uri,null);
			
			return GalnoviaContract.FavoriteInfoTable.buildFavoriteInfoUri(values.getAsString("cid"));
		default:
			// Unlike getType, unmatched URIs here raise UnsupportedOperationException.
			throw new UnsupportedOperationException("Unknown uri: " +uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		L.d(this," delete(uri=" + uri + ")");
		
		final SQLiteDatabase db=YunzhaiProApplication.getInstance().getCurrentDB();
		if(null==db)
		{
			return 0;
		}
		
		final SelectionBuilder builder = buildSimpleSelection(uri);
		int row=builder.where(selection, selectionArgs).delete(db);
		// Observers of this URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		
		final SQLiteDatabase db=YunzhaiProApplication.getInstance().getCurrentDB();
		if(null==db)
		{
			return 0;
		}
		
		final SelectionBuilder builder = buildSimpleSelection(uri);
        int row=builder.where(selection, selectionArgs).update(db, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
	}
	
	/**
	 * Maps a URI to one table plus an optional key clause with the key taken from the URI path;
	 * for example "dir/7" becomes table dir with did=? bound to "7". It has no case for the
	 * sub-collection or search codes.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri){
		final SelectionBuilder builder=new SelectionBuilder();
		final int match=sUriMatcher.match(uri);
		switch(match){
		case TABLE_TAG:
			return builder.table("tag");
		case TABLE_TAG_ID:
			final String tag_id=GalnoviaContract.TagTable.getTagId(uri);
			return builder.table("tag").where("tid=?",tag_id);
		case TABLE_DIR:
			return builder.table("dir");
		case TABLE_DIR_ID:
			final String did=GalnoviaContract.DirTable.getDirId(uri);
			return builder.table("dir").where("did=?",did);
		case TABLE_INFO:
			return builder.table("info");
		case TABLE_INFO_ID:
			final String cid=GalnoviaContract.InfoTable.getInfoId(uri);
			return builder.table("info").where("cid=?",cid);
		case TABLE_INFO_TAG:
			return builder.table("info_tag");
		case TABLE_INFO_TAG_ID:
			final String tid=GalnoviaContract.InfoTagTable.getInfoTagId(uri);
			return builder.table("info_tag").where("tid=?",tid);
		case TABLE_FILE:
			return builder.table("file");
		case TABLE_FILE_ID:
			final String fid=GalnoviaContract.FileTable.getFileId(uri);
			return builder.table("file").where("fid=?",fid);
		case TABLE_USER:
			return builder.table("users");
		case TABLE_USER_ID:
			final String uid=GalnoviaContract.UsersTable.getUID(uri);
			return builder.table("users").where("uid=?",uid);
			case TABLE_FAVORITE_INFO:
			return builder.table("favoriteinfo");
		case TABLE_FAVORITE_INFO_ID:
			final String favorite_cid=GalnoviaContract.FavoriteInfoTable.getFavoriteInfoId(uri);
			return builder.table("favoriteinfo").where("cid=?",favorite_cid);
		default:
			throw new UnsupportedOperationException("Unknown uri: " +uri);
		}
	}
	
	/**
	 * Receives the code already matched by query, so the URI is matched once; besides the plain
	 * table and key cases it resolves the two info sub-collections and title search.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri,int match){
		final SelectionBuilder builder=new SelectionBuilder();
		switch(match){
		case TABLE_TAG:
			return builder.table("tag");
		case TABLE_TAG_ID:
			final String tag_id=GalnoviaContract.TagTable.getTagId(uri);
			return builder.table("tag").where("tid=?",tag_id);
		case TABLE_TAG_ID_INFO:
			final String info_tag_id=GalnoviaContract.TagTable.getTagId(uri);
			// Info rows linked to the tag: the cids are taken from info_tag rows carrying that
			// tid.
			return builder.table("info").where("cid in (select cid from info_tag where tid=?)",info_tag_id);
		case TABLE_DIR:
			return builder.table("dir");
		case TABLE_DIR_ID:
			final String did=GalnoviaContract.DirTable.getDirId(uri);
			return builder.table("dir").where("did=?",did);
		case TABLE_DIR_ID_INFO:
			final String info_did=GalnoviaContract.DirTable.getDirId(uri);
			return builder.table("info").where("did=?",info_did);
		case TABLE_INFO:
			return builder.table("info");
		case TABLE_INFO_ID:
			final String cid=GalnoviaContract.InfoTable.getInfoId(uri);
			return builder.table("info").where("cid=?",cid);
		case TABLE_INFO_TAG:
			return builder.table("info_tag");
		case TABLE_INFO_TAG_ID:
			final String tid=GalnoviaContract.InfoTagTable.getInfoTagId(uri);
			return builder.table("info_tag").where("tid=?",tid);
		case TABLE_FILE:
			return builder.table("file");
		case TABLE_FILE_ID:
			final String fid=GalnoviaContract.FileTable.getFileId(uri);
			return builder.table("file").where("fid=?",fid);
		case TABLE_USER:
			return builder.table("users");
		case TABLE_USER_ID:
			final String uid=GalnoviaContract.UsersTable.getUID(uri);
			return builder.table("users").where("uid=?", uid);
			case TABLE_FAVORITE_INFO:
			return builder.table("favoriteinfo");
		case TABLE_FAVORITE_INFO_ID:
			final String favorite_cid=GalnoviaContract.FavoriteInfoTable.getFavoriteInfoId(uri);
			return builder.table("favoriteinfo").where("cid=?",favorite_cid);
		case SEARCH_SUGGEST:
			// Substring match on title; for "search/moon" the bound argument is "%moon%", and any
			// % or _ inside the text act as LIKE wildcards.
			return builder.table("info").where("title like ?","%"+uri.getLastPathSegment()+"%");
		default:
			throw new UnsupportedOperationException("Unknown uri: " +uri);
		}
	}
}
