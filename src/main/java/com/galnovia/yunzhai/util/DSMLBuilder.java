/*
 * Builds a new note on the device and stores it through the content resolver. Image files are
 * registered with createFileEntry first, then createDsml writes an XML document holding the note
 * text and one ds-file tag per registered entry. After that the DSML file and the thumbnail are
 * registered, because the DSML entry takes its size from the built text. runSync then writes one
 * info row, filled from the title, content, main and thumbnail fids, entry count and total size,
 * and one row per file entry.
 */
package com.galnovia.yunzhai.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnovia.yunzhai.networkapi.ApiContract;
import com.galnovia.yunzhai.provider.GalnoviaContract;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DSMLBuilder {
	public static final int FILE_TYPE_DS_FILE = 0;	
	public static final int FILE_TYPE_DSML = 1;
	public static final int FILE_TYPE_THUMBNAIL = 2;
	/**
	 * Static, so it is shared by every builder; image entries get 100, 101 and so on, kept apart
	 * from the cidx values 1 and 2 that the DSML file and thumbnail use.
	 */
	private static int mCurrentCidx = 100;

	private String mTempCid = null;

	private StringBuilder mMainDsml = null;

	private String mTitle = null;
	private String mContent = null;
	public String mFidMain = null;
	public String mFidThumbnail = null;
	
	private ContentValues infocv = null;
	/**
	 * Keyed by fid; as a HashMap it gives createDsml and runSync the entries in no set order.
	 */
	private Map<String, ContentValues> filesMap = new HashMap<String, ContentValues>();
	
	/**
	 * Sum of the size values of the entries now in filesMap.
	 */
	private int totalsize = 0;

	public DSMLBuilder( String cid ) {
		mTempCid = cid;
	}

	/** The last temporary cid given, so that no two unsynced notes share one. */
	private static long mLastTempCid = 0;

	public static synchronized DSMLBuilder newInstance() {
		// temp generate a new cid: the time in milliseconds, above every earlier one
		mLastTempCid = Math.max( mLastTempCid + 1, System.currentTimeMillis() );
		String cid = String.valueOf( mLastTempCid );
		return new DSMLBuilder( cid );
	}

	/**
	 * create the DSML file and return as a String
	 * @param title
	 * @param content
	 * @return
	 */
	public String createDsml( String title, String content ) {
		mTitle = title;
		mContent = content;
		mMainDsml = new StringBuilder();

		mMainDsml
				.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
		mMainDsml
				.append( "<!DOCTYPE ds-info SYSTEM \"http://xml.yunzhai.cn/dsml.dtd\">" );
		mMainDsml.append( "<ds-info>" );
		// A null content drops only the text div; the div for files is always written, even when
		// it stays empty.
		if( content != null ) {
			mMainDsml.append( "<div style=\"clear:both\">" );
			mMainDsml.append( content );
			mMainDsml.append( "</div>" );
		}
		mMainDsml.append( "<div style=\"clear:both\">" );

		// Every entry present at this point becomes a tag, so registering the DSML file or
		// thumbnail before this call would list them as images too.
		Iterator<?> iter = filesMap.entrySet().iterator();
		while( iter.hasNext() ) {
			Map.Entry entry = (Map.Entry) iter.next();
			// Get the key
			String key = (String) entry.getKey();
			// Get the value
			ContentValues value = (ContentValues) entry.getValue();
			// Append a ds-file reference for the key
			mMainDsml.append( "<ds-file type=\"image/png\" hash=\""
					+ key + "\" style=\"max-width:100%\" />" );
		}

		mMainDsml.append( "</div>" );

		mMainDsml.append( "</ds-info>" );
		return mMainDsml.toString();
	}
	
	public void createThumnail(String filename){
	}
	
	/**
	 * Reads the title and content set by createDsml and the fids, entry count and total size set
	 * by createFileEntry, so anything those calls have not yet set is stored as null or 0.
	 */
	public void createInfoEntry(){
		infocv = new ContentValues();
		infocv.put( "cid", mTempCid );
		infocv.put( "did", 0 );
		infocv.put( "tag_count", 0 );
		infocv.put( "title", mTitle );
		infocv.put( "author", ApiContract.ClientContractInfo.last_user_name );
		infocv.put( "abstract", mContent );
		infocv.put( "thumbnail", mFidThumbnail );
		infocv.put( "share_flag", 0 );
		infocv.put( "share_date", 0 );
		infocv.put( "create_term_id", 0 );
		infocv.put( "create_term_class", ApiContract.DSTP_HEADER_TERM_CLASS_MOBILE );
		infocv.put( "create_term_type", ApiContract.DSTP_HEADER_TERM_TYPE_ANDROID );
		infocv.put( "create_term_version",
				Long.valueOf( ApiContract.ClientContractInfo.yunzhai_ver ) );
		// The term times are in milliseconds, while create_date and update_date below are in
		// seconds.
		infocv.put( "create_term_time",
				System.currentTimeMillis() );
		infocv.put( "create_term_ip",
				Integer.valueOf( ApiContract.ClientContractInfo.local_ip ) );
		infocv.put( "update_term_id", 0 );
		infocv.put( "update_term_class", ApiContract.DSTP_HEADER_TERM_CLASS_MOBILE );
		infocv.put( "update_term_type", ApiContract.DSTP_HEADER_TERM_TYPE_ANDROID );
		infocv.put( "update_term_version",
				Long.valueOf( ApiContract.ClientContractInfo.yunzhai_ver ) );
		infocv.put( "update_term_time",
				System.currentTimeMillis() );
		infocv.put( "update_term_ip",
				Integer.valueOf( ApiContract.ClientContractInfo.local_ip ) );
		infocv.put( "src_type", 10000 );
		infocv.put( "src_url", "" );
		infocv.put( "src_app_desc", 0 );
		infocv.put( "longitude", 0 );
		infocv.put( "latitude", 0 );
		infocv.put( "altitude", 0 );
		infocv.put( "location", 0 );
		infocv.put( "fid", mFidMain );
		infocv.put( "mid", 0 );
		infocv.put( "size", 0 );
		infocv.put( "word_zh_count", 0 );
		infocv.put( "word_en_count", 0 );
		// Counts every entry, the DSML file and the thumbnail included.
		infocv.put( "file_count", filesMap.size() );
		infocv.put( "total_size", totalsize );
		infocv.put( "dirty_flag", 1 );
		infocv.put( "create_date",
				System.currentTimeMillis() / 1000 );
		infocv.put( "update_date",
				System.currentTimeMillis() / 1000 );
	}

	public void createFileEntry( int filetype, String filename ) {
		int size = 0;
		// A null name logs a warning and adds no entry.
		if( filename == null ) {
			L.w( this, "filename is null" );
		} else {
			L.d( this, "createFileEntry FileType: " + filetype + " FileName: " + filename );
			// The fid is the MD5 of the file name, not of its content, so adding the same path
			// twice replaces the earlier filesMap entry, and its size leaves totalsize.
			String fid = MD5Digester.md5sum( filename );
			ContentValues cv = new ContentValues();

			cv.put( "cid", mTempCid );
			cv.put( "fid", fid );
			cv.put( "local_path", filename );

			Bitmap bm = null;
			switch( filetype ){
				case FILE_TYPE_DS_FILE:// image file
					// File.length gives 0 for a missing file, and the cast to int keeps sizes
					// exact only below 2^31 bytes.
					size = (int) ( new File( filename ) ).length();
					cv.put( "cidx", mCurrentCidx++ );
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Sampling by 4 decodes a quarter of each side, so a 1600x1200 image stores
					// width 400 and height 300.
					opts.inSampleSize = 4;
					bm = BitmapFactory.decodeFile( filename, opts );
					cv.put( "mime", "image/png" );
					cv.put( "mid", 2020 );
					cv.put( "size", size );
					// a file that does not decode keeps the width and height of 0
					if( bm != null ) {
						cv.put( "width", bm.getWidth() );
						cv.put( "height", bm.getHeight() );
						bm.recycle();
					}
					break;
				case FILE_TYPE_DSML:// dsml
					mFidMain = fid;
					// mMainDsml is set only by createDsml, which must run first; the size is the
					// byte length of its text in the platform default charset.
					size = mMainDsml.toString().getBytes().length;
					cv.put( "cidx", 1 );
					cv.put( "mime", "application/xml" );
					cv.put( "mid", 5002 );
					cv.put( "size", size );
					break;
				case FILE_TYPE_THUMBNAIL:// thumbnail
					mFidThumbnail = fid;
					size = (int) ( new File( filename ) ).length();
					cv.put( "cidx", 2 );
					// The thumbnail is decoded at full size, so its width and height are the real
					// ones.
					bm = BitmapFactory.decodeFile( filename );
					cv.put( "mime", "image/png" );
					cv.put( "mid", 2020 );
					cv.put( "size", size );
					if( bm != null ) {
						cv.put( "width", bm.getWidth() );
						cv.put( "height", bm.getHeight() );
						bm.recycle();
					}
					break;
			}
			cv.put( "dirty_flag", 1 );
			cv.put( "create_date", System.currentTimeMillis() / 1000 );
			cv.put( "update_date", System.currentTimeMillis() / 1000 );
			
			ContentValues replaced = filesMap.put( fid, cv );
			// For example, a 500-byte file added and then added again at 700 bytes moves totalsize
			// from 0 to 500, then to 500 + 700 - 500 = 700.
			totalsize += size - ( replaced == null ? 0 : replaced.getAsInteger( "size" ) );
		}
	}
	
	/**
	 * Insert the info entry and the file entries through the content resolver
	 * @param context
	 */
	public void runSync( Context context ){
		// The info row is built here, so it reflects every entry added up to this call, and it is
		// inserted before any file row.
		createInfoEntry();

		context.getContentResolver().insert(
				GalnoviaContract.InfoTable.CONTENT_URI, infocv );

		Iterator<?> iter = filesMap.entrySet().iterator();
		while( iter.hasNext() ) {
			Map.Entry entry = (Map.Entry) iter.next();
			// Get the key
			String key = (String) entry.getKey();
			// Get the value
			ContentValues val = (ContentValues) entry.getValue();
			context.getContentResolver().insert(
					GalnoviaContract.FileTable.CONTENT_URI, val);
		}
	}
}
