/*
 * Defines the names that a content provider and its SQLite code share: one authority, a content
 * URI and a pair of MIME type strings per table, column names, and CREATE, DROP and CREATE INDEX
 * statements. Column names live in package-private interfaces. Most table classes implement one of
 * those interfaces together with BaseColumns, so their static SQL strings can use the names
 * unqualified and are built once, when the class is initialized. Most table classes also turn a
 * key into an item URI by appending one path segment under CONTENT_URI, and read that segment
 * back. An index statement only succeeds after its table's CREATE_TABLE_SQL has run.
 */
package com.galnovia.yunzhai.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static members and nested types, and the private constructor keeps it from being
 * instantiated. Because the table classes are members of this class, they can read the private
 * BASE_CONTENT_URI directly.
 */
public class GalnoviaContract {
	private GalnoviaContract(){};
	
	public static final String AUTHORITY = "com.galnovia.yunzhai.provider" ;
	
	/**
	 * Private root shared by the table classes. Each CONTENT_URI below is this URI with one path
	 * segment appended through buildUpon(), which builds a new Uri and leaves this one unchanged.
	 */
	private static Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Path segments used when the table classes build CONTENT_URI. These fields are not final, so
	 * each is read once, when the table class that uses it is initialized; assigning a new value
	 * afterwards leaves URIs already built as they were.
	 */
	public static String PATH_DIR = "dir" ;
	public static String PATH_TAG = "tag";
	public static String PATH_INFO = "info";
	public static String PATH_FILE = "file";
	public static String PATH_MEDIA = "media";
	public static String PATH_INFO_TAG = "info_tag";
	public static String PATH_USERS = "users";
	/**
	 * Each segment is spelled the same as the TABLE_NAME of the class named for it. For example,
	 * favoriteinfo has no underscore, unlike the favorite_info prefix used in that table's index
	 * name.
	 */
	public static String PATH_FAVORITE = "favoriteinfo";
	
    /**
     * Bookkeeping columns inherited by every table class that implements a column interface. Each
     * of those tables' CREATE statements declares all seven: ID as the AUTOINCREMENT primary key,
     * so ids are not reused after deletes, and the other six as INTEGER DEFAULT 0, so an insert
     * that omits them stores 0 rather than NULL.
     */
    interface BaseTableColumns{
    	
    	/**自增长唯一ID*/
    	public static final String ID = BaseColumns._ID ;
    	/**
    	 * Stored as INTEGER DEFAULT 0. Nothing in this contract changes it, so any value other
    	 * than 0 comes from whatever writes the row.
    	 */
    	public static final String SYNC_NUM = "sync_num"; 
    	
    	/**
    	 * DIRTY_FLAG and DELETE_FLAG are plain INTEGER columns, and no statement here filters on
    	 * them. Rows with these flags set stay in the table until a caller deletes them, and they
    	 * still appear in queries unless the caller adds its own condition.
    	 */
    	public static final String DIRTY_FLAG = "dirty_flag";
    	public static final String DELETE_FLAG = "delete_flag";
    	/**
    	 * The date columns are INTEGER DEFAULT 0, so a row inserted without them reads back 0,
    	 * which sorts below any positive value. InfoTable's DEFAULT_SORT on CREATE_DATE DESC
    	 * therefore puts such rows last.
    	 */
    	public static final String CREATE_DATE = "create_date";
    	public static final String UPDATE_DATE = "update_date";
    	public static final String DELETE_DATE = "delete_date";
    	
    }
    
	/**
	 * In the dir table, DID and PID are INTEGER DEFAULT 0, LEVEL is INTEGER NOT NULL with no
	 * default, and NAME is required TEXT, so every insert must supply NAME and LEVEL. The schema
	 * declares no foreign keys, so a PID value is never checked against any DID.
	 */
	interface DirColumns extends BaseTableColumns{
		/**文件夹ID*/
		public static final String DID = "did";
		/**文件夹名称*/
		public static final String NAME = "name";
		/**父ID*/
		public static final String PID = "pid";
		/**级别*/
		public static final String LEVEL = "level";
		/**下级文件夹数量*/
		public static final String DIR_COUNT = "dir_count";
		/**下级信息数量*/
		public static final String INFO_COUNT = "info_count";
		/**文件夹所有信息的文件大小总和*/
		public static final String TOTAL_SIZE = "total_size";
	
		
		/**是否是当前文件夹*/
		public static final String CURRENT_FLAG = "current_flag";
		/**
		 * Like CURRENT_FLAG, both are INTEGER DEFAULT 0 in the dir table. No unique constraint
		 * limits how many rows can carry a nonzero value in these flags.
		 */
		public static final String DEFAULT_FLAG = "default_flag";
		public static final String FOLD_FLAG = "fold_flag";
	}
	
	/**
	 * Column names for the info table. MAIN_FID, MAIN_MID and MAIN_SIZE are the plain columns fid,
	 * mid and size. Several names also exist in other tables: cid, fid, mid, size, title, src_url,
	 * word_count and brief_flag appear in file, and did and total_size appear in dir. A query that
	 * joins info with either table must therefore qualify these columns with the table name.
	 */
	interface InfoColumns extends BaseTableColumns{
		
		/**内容ID*/
		public static final String CID = "cid";
		/**所属文件夹ID*/
		public static final String DID = "did";
		/**标签数量*/
		public static final String TAG_COUNT = "tag_count";
		/**分享状态*/
		public static final String SHARE_FLAG = "share_flag";
		/**分享时间*/
		public static final String SHARE_DATE = "share_date";
		
		/**创建终端ID*/
		public static final String CREATE_TERM_ID = "create_term_id";
		/**创建终端类别*/
		public static final String CREATE_TERM_CLASS = "create_term_class";
		/**创建终端类型*/
		public static final String CREATE_TERM_TYPE = "create_term_type";
		/**创建终端版本号*/
		public static final String CREATE_TERM_VERSION = "create_term_version";
		/**创建时间戳*/
		public static final String CREATE_TERM_TIME = "create_term_time";
		/**创建IP*/
        public static final String CREATE_TERM_IP = "create_term_ip";
        
		/**更新终端ID*/
		public static final String UPDATE_TERM_ID = "update_term_id";
		/**更新终端类别*/
		public static final String UPDATE_TERM_CLASS = "update_term_class";
		/**更新终端类型*/
		public static final String UPDATE_TERM_TYPE = "update_term_type";
		/**更新终端版本号*/
		public static final String UPDATE_TERM_VERSION = "update_term_version";
		/**更新时间戳*/
		public static final String UPDATE_TERM_TIME = "update_term_time";
		/**更新IP*/
		public static final String UPDATE_TERM_IP = "update_term_ip";
		
		/**来源类型*/
		public static final String SRC_TYPE = "src_type";
		/**来源URL*/
		public static final String SRC_URL = "src_url";
		/**来源用户ID*/
		public static final String SRC_UID = "src_uid";
		/**来源用户名*/
		public static final String SRC_UNAME = "src_uname";
		/**来源内容ID*/
		public static final String SRC_CID = "src_cid";
		/**来源应用描述*/
		public static final String SRC_APP_DESC = "src_app_desc";
		/**纬度*/
		public static final String LATITUDE = "latitude";
		/**经度*/
		public static final String LONGITUDE = "longitude";
		/**海拔*/
		public static final String ALTITUDE = "altitude";
		/**位置信息*/
		public static final String LOCATION = "location";
		/**主信息文件ID*/
		public static final String MAIN_FID = "fid";
		/**主信息节点媒体ID*/
		public static final String MAIN_MID = "mid";
		/**主信息媒体大小*/
		public static final String MAIN_SIZE = "size";
		/**主信息字数*/
		public static final String MAIN_WORD_COUNT = "word_count";
		/**作者*/
		public static final String AUTHOR = "author";
		/**信息标题*/
		public static final String TITLE = "title";
		/**系信息缩略图*/
		public static final String THUMBNAIL = "thumbnail";
		/**主信息摘要*/
		public static final String ABSTRACT = "abstract";
		/**文件数量*/
		public static final String FILE_COUNT = "file_count";
		/**信息所有文件大小总和*/
		public static final String TOTAL_SIZE = "total_size";
		/**简要信息标志*/
		public static final String BRIEF_FLAG = "brief_flag";
		
		/**
		 * These are separate INTEGER DEFAULT 0 columns kept beside MAIN_WORD_COUNT. The schema
		 * does not tie word_count to their sum, so each value is stored exactly as written.
		 */
		public static final String WORD_ZH_COUNT = "word_zh_count";
		public static final String WORD_EN_COUNT = "word_en_count";
	}
	
	/**收藏信息字段，与信息字段相同但没有来源用户和来源内容字段*/
	interface FavoriteInfoColumns extends BaseTableColumns{
		/**
		 * These repeat InfoColumns' literals instead of extending that interface. Renaming a
		 * column there does not rename it here, so the two lists have to be kept in step by hand.
		 */
		public static final String CID = "cid";
		public static final String DID = "did";
		public static final String TAG_COUNT = "tag_count";
		public static final String SHARE_FLAG = "share_flag";
		public static final String SHARE_DATE = "share_date";
		
		public static final String CREATE_TERM_ID = "create_term_id";
		public static final String CREATE_TERM_CLASS = "create_term_class";
		public static final String CREATE_TERM_TYPE = "create_term_type";
		public static final String CREATE_TERM_VERSION = "create_term_version";
		public static final String CREATE_TERM_TIME = "create_term_time";
		public static final String CREATE_TERM_IP = "create_term_ip";
		
		public static final String UPDATE_TERM_ID = "update_term_id";
		public static final String UPDATE_TERM_CLASS = "update_term_class";
		public static final String UPDATE_TERM_TYPE = "update_term_type";
		public static final String UPDATE_TERM_VERSION = "update_term_version";
		public static final String UPDATE_TERM_TIME = "update_term_time";
		public static final String UPDATE_TERM_IP = "update_term_ip";
		
		public static final String SRC_TYPE = "src_type";
		public static final String SRC_URL = "src_url";
		public static final String SRC_APP_DESC = "src_app_desc";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String ALTITUDE = "altitude";
		public static final String LOCATION = "location";
		public static final String MAIN_FID = "fid";
		public static final String MAIN_MID = "mid";
		public static final String MAIN_SIZE = "size";
		public static final String MAIN_WORD_COUNT = "word_count";
		public static final String AUTHOR = "author";
		public static final String TITLE = "title";
		public static final String THUMBNAIL = "thumbnail";
		public static final String ABSTRACT = "abstract";
		public static final String FILE_COUNT = "file_count";
		public static final String TOTAL_SIZE = "total_size";
		public static final String BRIEF_FLAG = "brief_flag";
		
		public static final String WORD_ZH_COUNT = "word_zh_count";
		public static final String WORD_EN_COUNT = "word_en_count";
	}
	
	/**
	 * Contract for the dir table. DEFAULT_SORT evaluates to "level ASC", so rows with smaller
	 * level values come first. DIR_DID_IDX evaluates to CREATE INDEX dir_did_idx ON dir (did); and
	 * has no IF NOT EXISTS, so running it twice fails, and it must run after CREATE_TABLE_SQL.
	 */
	public static class DirTable implements DirColumns,BaseColumns{
		/**table name*/
		public static final String TABLE_NAME = "dir";
		
		/**table content uri*/
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DIR).build();
		
		/**table content type*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.dir";
		
		/**table content item type*/
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.dir";
		
		/**default sort*/
		public static final String DEFAULT_SORT = LEVEL+" ASC";
		
		/**create table sql*/
		public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" 
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + SYNC_NUM + " INTEGER DEFAULT 0, "
			+ DIRTY_FLAG + " INTEGER DEFAULT 0, "
	        + DELETE_FLAG + " INTEGER DEFAULT 0, "
			+ CREATE_DATE + " INTEGER DEFAULT 0, "
			+ UPDATE_DATE + " INTEGER DEFAULT 0, "
			+ DELETE_DATE + " INTEGER DEFAULT 0, "
	
			+ DID + " INTEGER DEFAULT 0, "
			+ NAME + " TEXT NOT NULL, "
			+ PID + " INTEGER DEFAULT 0, "
			+ LEVEL + " INTEGER NOT NULL, "
			+ DIR_COUNT + " INTEGER DEFAULT 0, "
			+ INFO_COUNT + " INTEGER DEFAULT 0, "
			+ TOTAL_SIZE + " INTEGER DEFAULT 0, "
			+ " " + CURRENT_FLAG + " INTEGER DEFAULT 0, "
			+ DEFAULT_FLAG + " INTEGER DEFAULT 0, "
			+ FOLD_FLAG + " INTEGER DEFAULT 0"
			+ ");";
		
		/**drop table sql*/
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME ;
		
		/*Query key index*/
		public static final String DIR_DID_IDX = "CREATE INDEX " + TABLE_NAME + "_" + DID
				+ "_idx ON " + TABLE_NAME + " (" + DID + ");";
		
		/**
		 * it is dir id for table dir
		 */
		public static String getDirId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/**
		 * build uri for dir id
		 * @param did
		 * @return uri
		 */
		public static Uri buildDirUri(String did) {
			return CONTENT_URI.buildUpon().appendPath(did).build();
		}
	}
	
	/**
	 * Contract for the info table. CID is NOT NULL DEFAULT 0, so an insert without cid stores 0
	 * instead of failing, and because cid is not unique, many rows can share that 0. INFO_CID_IDX
	 * evaluates to CREATE INDEX info_cid_idx ON info (cid);. DEFAULT_SORT puts the largest
	 * create_date first. Latitude, longitude and altitude are INTEGER columns, but SQLite's type
	 * affinity keeps a fractional value such as 31.5 as REAL rather than truncating it.
	 */
	public static class InfoTable implements InfoColumns, BaseColumns {
		/**table name*/
		public static final String TABLE_NAME = "info";
		
		/**table content uri*/
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_INFO).build();
		
		/**table content type*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.info";
		
		/**table content item type*/
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.info";
		
		/**default sort*/
		public static final String DEFAULT_SORT = CREATE_DATE + " DESC";
		
		/**create table sql*/
		public static final String CREATE_TABLE_SQL = "CREATE TABLE "+ TABLE_NAME + "(" 
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + SYNC_NUM + " INTEGER DEFAULT 0, "
			+ DIRTY_FLAG + " INTEGER DEFAULT 0, "
	        + DELETE_FLAG + " INTEGER DEFAULT 0, "
			+ CREATE_DATE + " INTEGER DEFAULT 0, "
			+ UPDATE_DATE + " INTEGER DEFAULT 0, "
			+ DELETE_DATE + " INTEGER DEFAULT 0, "
			
			+ BRIEF_FLAG + " INTEGER DEFAULT 0, "
			+ CID + " INTEGER NOT NULL DEFAULT 0, "
			+ DID + " INTEGER DEFAULT 0, "
			+ TAG_COUNT + " INTEGER DEFAULT 0, "
			+ TITLE + " TEXT DEFAULT NULL, " 
			+ AUTHOR + " TEXT DEFAULT NULL, " 
			+ ABSTRACT + " TEXT DEFAULT NULL, "
			+ THUMBNAIL + " TEXT DEFAULT NULL, "
			+ SHARE_FLAG + " INTEGER DEFAULT 0, "
			+ SHARE_DATE + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_ID + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_CLASS + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_TYPE + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_VERSION + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_TIME + " INTEGER DEFAULT NULL, "
			+ CREATE_TERM_IP + " TEXT DEFAULT NULL, "
			+ UPDATE_TERM_ID + " INTEGER DEFAULT 0, "
			+ UPDATE_TERM_CLASS + " INTEGER DEFAULT 0, "
			+ UPDATE_TERM_TYPE + " INTEGER DEFAULT 0, "
			+ UPDATE_TERM_VERSION + " INTEGER DEFAULT 0, "
			+ UPDATE_TERM_TIME + " INTEGER DEFAULT NULL, "
			+ UPDATE_TERM_IP + " TEXT DEFAULT NULL, "
			+ SRC_TYPE + " INTEGER DEFAULT 0, "
			+ SRC_URL + " TEXT DEFAULT NULL, "
			+ SRC_UID + " INTEGER NOT NULL DEFAULT 0, "
			+ SRC_UNAME + " TEXT DEFAULT NULL,"
			+ SRC_CID + " INTEGER NOT NULL DEFAULT 0,"
			+ SRC_APP_DESC + " TEXT DEFAULT NULL, "
			+ LATITUDE + " INTEGER DEFAULT 0, "
			+ LONGITUDE + " INTEGER DEFAULT 0, "
			+ ALTITUDE + " INTEGER DEFAULT 0, "
			+ LOCATION + " TEXT DEFAULT NULL, "
			+ MAIN_FID + " TEXT DEFAULT NULL, "
			+ MAIN_MID + " INTEGER DEFAULT 0, "
			+ MAIN_SIZE + " INTEGER DEFAULT 0, "
			
			+ MAIN_WORD_COUNT + " INTEGER DEFAULT 0, "
			+ WORD_ZH_COUNT + " INTEGER DEFAULT 0, "
			+ WORD_EN_COUNT + " INTEGER DEFAULT 0, "
			
			+ FILE_COUNT + " INTEGER DEFAULT 0, "
		    + TOTAL_SIZE + " INTEGER DEFAULT 0"
			+ ");";
		
		/**drop table sql*/
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME ;
		
		/*Query key index*/
		public static final String INFO_CID_IDX = "CREATE INDEX " + TABLE_NAME + "_" + CID
				+ "_idx ON " + TABLE_NAME + " (" + CID + ");";
		
		
		/**
		 * it is info id for table info
		 */
		public static String getInfoId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/**
		 * build uri for info id
		 * @param cid
		 * @return uri
		 */
		public static Uri buildInfoUri(String cid) {
			return CONTENT_URI.buildUpon().appendPath(cid).build();
		}
	}
	
	/**
	 * Contract for the favoriteinfo table. It has the same DEFAULT_SORT and the same NOT NULL
	 * DEFAULT 0 cid as InfoTable. Its index name is built from the literal favorite_info_ rather
	 * than from TABLE_NAME, giving CREATE INDEX favorite_info_cid_idx ON favoriteinfo (cid);, so
	 * renaming the table would not rename the index.
	 */
	public static class FavoriteInfoTable implements FavoriteInfoColumns, BaseColumns {
		/**table name*/
		public static final String TABLE_NAME = "favoriteinfo";
		
		/**table content uri*/
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_FAVORITE).build();
		
		/**table content type*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.favoriteinfo";
		
		/**table content item type*/
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.favoriteinfo";
		
		/**default sort*/
		public static final String DEFAULT_SORT = CREATE_DATE + " DESC";
		
		/**create table sql*/
		public static final String CREATE_TABLE_SQL = "CREATE TABLE "+ TABLE_NAME + "(" 
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + SYNC_NUM + " INTEGER DEFAULT 0, "
			+ DIRTY_FLAG + " INTEGER DEFAULT 0, "
	        + DELETE_FLAG + " INTEGER DEFAULT 0, "
			+ CREATE_DATE + " INTEGER DEFAULT 0, "
			+ UPDATE_DATE + " INTEGER DEFAULT 0, "
			+ DELETE_DATE + " INTEGER DEFAULT 0, "
			
			+ BRIEF_FLAG + " INTEGER DEFAULT 0, "
			+ CID + " INTEGER NOT NULL DEFAULT 0, "
			+ DID + " INTEGER DEFAULT 0, "
			+ TAG_COUNT + " INTEGER DEFAULT 0, "
			+ TITLE + " TEXT DEFAULT NULL, " 
			+ AUTHOR + " TEXT DEFAULT NULL, " 
			+ ABSTRACT + " TEXT DEFAULT NULL, "
			+ THUMBNAIL + " TEXT DEFAULT NULL, "
			+ SHARE_FLAG + " INTEGER DEFAULT 0, "
			+ SHARE_DATE + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_ID + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_CLASS + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_TYPE + " INTEGER DEFAULT 0, "
			+ CREATE_TERM_VERSION + " INTEGER DEFAULT 0, " 
			+ CREATE_TERM_TIME + " INTEGER DEFAULT NULL, "
			+ CREATE_TERM_IP + " TEXT DEFAULT NULL, " 
			+ UPDATE_TERM_ID + " INTEGER DEFAULT 0, "
			+ UPDATE_TERM_CLASS + " INTEGER DEFAULT 0, "
			+ UPDATE_TERM_TYPE + " INTEGER DEFAULT 0, "
			+ UPDATE_TERM_VERSION + " INTEGER DEFAULT 0, " 
			+ UPDATE_TERM_TIME + " INTEGER DEFAULT NULL, "
			+ UPDATE_TERM_IP + " TEXT DEFAULT NULL, " 
			+ SRC_TYPE + " INTEGER DEFAULT 0, "
			+ SRC_URL + " TEXT DEFAULT NULL, "
			+ SRC_APP_DESC + " TEXT DEFAULT NULL, "
			+ LATITUDE + " INTEGER DEFAULT 0, "
			+ LONGITUDE + " INTEGER DEFAULT 0, "
			+ ALTITUDE + " INTEGER DEFAULT 0, "
			+ LOCATION + " TEXT DEFAULT NULL, "
			+ MAIN_FID + " TEXT DEFAULT NULL, "
			+ MAIN_MID + " INTEGER DEFAULT 0, "
			+ MAIN_SIZE + " INTEGER DEFAULT 0, "
			
			+ MAIN_WORD_COUNT + " INTEGER DEFAULT 0, "
			+ WORD_ZH_COUNT + " INTEGER DEFAULT 0, "
			+ WORD_EN_COUNT + " INTEGER DEFAULT 0, "
			
			+ FILE_COUNT + " INTEGER DEFAULT 0, "
		    + TOTAL_SIZE + " INTEGER DEFAULT 0"
			+ ");";
		
		/**drop table sql*/
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME ;
		
		/*Query key index*/
		public static final String FAVORITE_INFO_CID_IDX = "CREATE INDEX favorite_info_" + CID
				+ "_idx ON " + TABLE_NAME + " (" + CID + ");";
		
		
		/**
		 * it is favorite info id for table favoriteinfo
		 */
		public static String getFavoriteInfoId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/**
		 * build uri for favorite info id
		 * @param cid
		 * @return uri
		 */
		public static Uri buildFavoriteInfoUri(String cid) {
			// Inverse of getFavoriteInfoId for any single segment. The appended text is
			// percent-encoded here and decoded again by getPathSegments.
			return CONTENT_URI.buildUpon().appendPath(cid).build();
		}
	}
	
	/**
	 * Columns of the info_tag link table, in which each row pairs one tid with one cid.
	 */
	interface InfoTagColumns extends BaseTableColumns{
		public static final String CID = "cid";
		public static final String TID = "tid";
	}
	
	/**
	 * In info_tag, both tid and cid are NOT NULL with no default, so an insert must supply both.
	 * Nothing makes a pair unique, so the same pair can be stored twice. No DEFAULT_SORT is
	 * declared, which leaves row order to the caller.
	 */
	public static class InfoTagTable implements InfoTagColumns,BaseColumns{
		
		public static final String TABLE_NAME = "info_tag";
		
		/**table content uri*/
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_INFO_TAG).build();
		
		/**table content type*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.info_tag";
		
		/**table content item type*/
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.info_tag";
		
		public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"( "
				                                         +ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				                                         + SYNC_NUM + " INTEGER DEFAULT 0, "
				                                         + DIRTY_FLAG + " INTEGER DEFAULT 0, "
				                                         + DELETE_FLAG + " INTEGER DEFAULT 0, "
				                                         + CREATE_DATE + " INTEGER DEFAULT 0, "
				                                         + UPDATE_DATE + " INTEGER DEFAULT 0, "
				                                         + DELETE_DATE + " INTEGER DEFAULT 0, "
				                                         + TID + " INTEGER NOT NULL, "
				                                         + CID + " INTEGER NOT NULL "
				                                         +");";
		
		/**
		 * DROP TABLE IF EXISTS does nothing when the table is absent, and SQLite drops a table's
		 * indexes along with it. Running CREATE_TABLE_SQL and then INFOTAG_TID_IDX after this
		 * statement therefore succeeds.
		 */
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME ;
		/**
		 * Evaluates to CREATE INDEX infotag_tid_idx ON info_tag (tid);. Only tid is indexed, so
		 * lookups by cid get no index from this contract.
		 */
		public static String INFOTAG_TID_IDX = "CREATE INDEX infotag_"+TID
												+ "_idx ON "+TABLE_NAME +" ("+TID+");";
		
		/**
		 * it is info tag link id for table info_tag
		 */
		public static String getInfoTagId(Uri uri) {
			return uri.getPathSegments().get(1);
		}


		/**
		 * build uri for info tag link id
		 * @param iid
		 * @return uri
		 */
		public static Uri buildInfoTagUri(String iid) {
			// Appends one segment under info_tag; getInfoTagId reads it back unchanged.
			return CONTENT_URI.buildUpon().appendPath(iid).build();
		}
		
	}
	
	/**
	 * NAME and INFO_COUNT use the same literals as the columns of the same names in DirColumns.
	 */
	interface TagColumns extends BaseTableColumns{
		public static final String TID = "tid";
		public static final String NAME = "name";
		public static final String INFO_COUNT = "info_count";
	}
	
	/**
	 * Contract for the tag table. NAME is required TEXT, and TID and INFO_COUNT default to 0.
	 * DEFAULT_SORT is "name ASC", which SQLite compares with the BINARY collation unless a caller
	 * overrides it, so uppercase ASCII letters sort before lowercase ones and "Zoo" comes before
	 * "apple".
	 */
	public static class TagTable implements TagColumns,BaseColumns{
		/**table name*/
		public static final String TABLE_NAME = "tag";
		
		/**table content uri*/
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TAG).build();
		
		/**table content type*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.tag";
		
		/**table content item type*/
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.tag";
		
		/**default sort*/
		public static final String DEFAULT_SORT = NAME+" ASC";
		
		/**create table sql*/
		public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("
		                                               + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		                                               + SYNC_NUM + " INTEGER DEFAULT 0, "
		                                               + DIRTY_FLAG + " INTEGER DEFAULT 0, "
		                                               + DELETE_FLAG + " INTEGER DEFAULT 0, "
		                                               + CREATE_DATE + " INTEGER DEFAULT 0, "
		                                               + UPDATE_DATE + " INTEGER DEFAULT 0,"
		                                               + DELETE_DATE + " INTEGER DEFAULT 0,"
		                                               + TID + " INTEGER DEFAULT 0, "
		                                               + NAME + " TEXT NOT NULL, "
		                                               + INFO_COUNT + " INTEGER DEFAULT 0"
		                                               +");";
		
		/**drop table sql*/
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
		
		
		/**
		 * Evaluates to CREATE INDEX tag_tid_idx ON tag (tid);. The name column is not indexed, so
		 * ordering by DEFAULT_SORT gets no help from this index.
		 */
		public static final String TAG_TID_IDX = "CREATE INDEX "+TABLE_NAME + "_" +TID
												 + "_idx ON "+ TABLE_NAME +" (" + TID +");";

		/**
		 * it is tag id for table tag
		 */
		public static String getTagId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
		
		
		/**
		 * build uri for tag id
		 * @param tid
		 * @return uri
		 */
		public static Uri buildTagUri(String tid) {
			// Appends tid as one segment; it is the inverse of getTagId.
			return CONTENT_URI.buildUpon().appendPath(tid).build();
		}

	}

	/**
	 * Columns for per-file rows. CID relates a file to an info row by value only, with no foreign
	 * key, and CIDX is a separate INTEGER DEFAULT 0 beside it.
	 */
	interface FileColumns extends BaseTableColumns{
		/**文件ID*/
		public static final String FID = "fid";
		/**MIME类型*/
		public static final String MIME = "mime";
		/**媒体ID*/
		public static final String MID = "mid";
		/**媒体文件大小*/
		public static final String SIZE = "size";
		/**是否有附加信息*/
		public static final String ATTACH_FLAG = "attach_flag";
		/**infoID*/
		public static final String CID = "cid";
		/**CIDX*/
		public static final String CIDX = "cidx";
		/**字数*/
		public static final String WORD_COUNT = "word_count";
		/**宽*/
		public static final String WIDTH = "width";
		/**高*/
		public static final String HEIGHT = "height";
		/**时长*/
		public static final String DURATION = "duration";
		/**音频格式*/
		public static final String AUDIO_CODEC = "audio_codec";
		/**视频格式*/
		public static final String VIDEO_CODEC = "video_codec";
		/**混合码率*/
		public static final String CODERATE = "coderate";
		/**音频码率*/
		public static final String AUDIO_CODERATE = "audio_coderate";
		/**视频码率*/
		public static final String VIDEO_CODERATE = "video_coderate";
		/**视频帧率*/
		public static final String VFPS = "vfps";
		/**标题*/
		public static final String TITLE = "title";
		/**文件名*/
		public static final String FILE_NAME = "file_name";
		/**文件URL*/
		public static final String SRC_URL = "src_url";
		/**创作者*/
		public static final String CREATOR = "creator";
		/**简要信息标志*/
		public static final String BRIEF_FLAG = "brief_flag";
		/**本地路径*/
		public static final String LOCAL_PATH = "local_path";
	}
	
	/**
	 * Contract for the file table. CID and FID are NOT NULL with no default, so an insert missing
	 * either fails. Width, height, duration, the codec columns, the rate columns and vfps are
	 * INTEGER DEFAULT 0, so an unknown value reads back as 0. No DEFAULT_SORT is declared.
	 */
	public static class FileTable implements FileColumns, BaseColumns{
		/**table name*/
		public static final String TABLE_NAME = "file";
		
		/**table content uri*/
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILE).build();
		
		/**table content type*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.file";
		
		/**table content item type*/
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.file";
		
		/**create table sql*/
		public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("
			                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

			                    + SYNC_NUM + " INTEGER DEFAULT 0, "
			                    + DIRTY_FLAG + " INTEGER DEFAULT 0, "
			                    + DELETE_FLAG + " INTEGER DEFAULT 0, "
			                    + CREATE_DATE + " INTEGER DEFAULT 0, "
			                    + UPDATE_DATE + " INTEGER DEFAULT 0, "
			                    + DELETE_DATE + " INTEGER DEFAULT 0, "

			                    + BRIEF_FLAG+ " INTEGER DEFAULT 0, "
			                    + CID + " INTEGER NOT NULL, "

			                    + CIDX + " INTEGER DEFAULT 0, "

			                    + FID + " TEXT NOT NULL, "
			                    + MIME + " TEXT DEFAULT NULL, "
			                    + MID + " INTEGER DEFAULT 0, "
			                    + SIZE + " INTEGER DEFAULT 0, "
			                    + ATTACH_FLAG + " INTEGER DEFAULT 0, "
			                    + WORD_COUNT + " INTEGER DEFAULT 0, "

			                    + WIDTH + " INTEGER DEFAULT 0, "
			                    + HEIGHT + " INTEGER DEFAULT 0, "

			                    + DURATION + " INTEGER DEFAULT 0, "
			                    + AUDIO_CODEC + " INTEGER DEFAULT 0, "
			                    + VIDEO_CODEC + " INTEGER DEFAULT 0, "

			                    + CODERATE + " INTEGER DEFAULT 0, "
			                    + AUDIO_CODERATE + " INTEGER DEFAULT 0, "
			                    + VIDEO_CODERATE + " INTEGER DEFAULT 0, "

			                    + VFPS + " INTEGER DEFAULT 0, "
			                    + TITLE + " TEXT DEFAULT NULL, "
			                    + FILE_NAME + " TEXT DEFAULT NULL, "
			                    + SRC_URL + " TEXT DEFAULT NULL, "
			                    + CREATOR + " TEXT DEFAULT NULL ,"
			                    + LOCAL_PATH + " TEXT DEFAULT NULL"
			                    + ");";

		
		/**drop table sql*/
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
		
		public static final String FILE_TYPE_DSML = "dsml";
		public static final String FILE_TYPE_MEDIA = "media";
		
		public static Uri buildFileUri(String fid) {
			return CONTENT_URI.buildUpon().appendPath(fid.toUpperCase()).build();
		}

		/**
		 * it is file id for table file
		 */
		public static String getFileId(Uri uri) {
			// Unlike the other getters, this takes the last path segment, so it works at any
			// depth: a URI ending in /file/x/ab12 yields "AB12". On the bare CONTENT_URI the last
			// segment is "file", so the result is "FILE". A URI with no path segments makes
			// get(-1) throw IndexOutOfBoundsException.
			return uri.getPathSegments().get(uri.getPathSegments().size() - 1).toUpperCase();
		}

		/**
		 * Evaluates to CREATE INDEX file_fid_idx ON file (fid);. Like the other index strings it
		 * has no IF NOT EXISTS, so it must run once, after CREATE_TABLE_SQL.
		 */
		public static String FILE_FID_IDX = "CREATE INDEX "+TABLE_NAME + "_" +FID
				                             + "_idx ON "+ TABLE_NAME +" (" + FID +");";

	}
	
	/**
	 * FID, MID and SIZE reuse the literals from FileColumns. local_path is NOT NULL in the media
	 * table but nullable in the file table.
	 */
	interface MediaColumns extends BaseTableColumns{
		public static final String FID = "fid";
		public static final String MID = "mid";
		public static final String SIZE = "size";
		public static final String local_path = "local_path";
	}
	
	/**
	 * Contract for the media table. FID and local_path are both NOT NULL with no default, so an
	 * insert missing either fails. Unlike the other tables with a column interface, this class
	 * defines no item-URI helpers.
	 */
	public static class MediaTable implements MediaColumns, BaseColumns{
		/**table name*/
		public static final String TABLE_NAME = "media";
		
		/**table content uri*/
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MEDIA).build();
		
		/**table content type*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.media";
		
		/**table content item type*/
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.media";
		
		/**create table sql*/
		public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("
                                                      + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                      + SYNC_NUM + " INTEGER DEFAULT 0, "
                                                      + DIRTY_FLAG + " INTEGER DEFAULT 0, "
                                                      + DELETE_FLAG + " INTEGER DEFAULT 0, "
                                                      + CREATE_DATE + " INTEGER DEFAULT 0, "
                                                      + UPDATE_DATE + " INTEGER DEFAULT 0, "
                                                      + DELETE_DATE + " INTEGER DEFAULT 0, "
                                                      + FID + " TEXT NOT NULL, "
                                                      + MID + " INTEGER DEFAULT 0, "
                                                      + SIZE + " INTEGER DEFAULT 0, "
                                                      + local_path + " TEXT NOT NULL" 
                                                      +");";
		
		/**drop table sql*/
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
		
		/**
		 * Evaluates to CREATE INDEX media_fid_idx ON media (fid);.
		 */
		public static final String MEDIA_FID_IDX = "CREATE INDEX "+TABLE_NAME + "_" +FID
	                                            + "_idx ON "+ TABLE_NAME +" (" + FID +");";

	}
	
	public static class SearchTable implements BaseColumns{
		/**table name*/
		public static final String TABLE_NAME = "search";
		
		/**table content uri*/
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MEDIA).build();
		
		/**table content type*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.media";
		
		/**table content item type*/
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.media";
		
		/**create table sql, same as the media table*/
		public static final String CREATE_TABLE_SQL = "CREATE TABLE media("
                                                      + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                      + "sync_num INTEGER DEFAULT 0, "
                                                      + "dirty_flag INTEGER DEFAULT 0, "
                                                      + "delete_flag INTEGER DEFAULT 0, "
                                                      + "create_date INTEGER DEFAULT 0, "
                                                      + "update_date INTEGER DEFAULT 0, "
                                                      + "delete_date INTEGER DEFAULT 0, "
                                                      + " fid TEXT NOT NULL, "
                                                      + " mid INTEGER DEFAULT 0, "
                                                      + " size INTEGER DEFAULT 0, "
                                                      + "local_path TEXT NOT NULL" 
                                                      +");";
		
		/**drop table sql, same as the media table*/
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS media";
		
	}


	/**
	 * Contract for the users table. It has no column interface and does not implement BaseColumns,
	 * so callers must spell create_time, username, passwd, uid, tid, session_id and local_sync_no
	 * exactly as they appear in the SQL. It also lacks the seven BaseTableColumns columns,
	 * although its key column is still named _id.
	 */
	public static class UsersTable{
		public static final String TABLE_NAME = "users";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnovia.yunzhai.provider.user";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnovia.yunzhai.provider.user";
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS).build();

		/**
		 * Only username and passwd are required; the other columns default to 0. There is no index
		 * or unique constraint on username or uid, so duplicate values are accepted.
		 */
		public static final String CREATE_TABLE_SQL = "CREATE TABLE  "+TABLE_NAME+
				"  (  _id  INTEGER PRIMARY KEY AUTOINCREMENT,   " +
				" create_time  INTEGER DEFAULT 0, " +
				" username  TEXT NOT NULL, " +
				" passwd  TEXT NOT NULL,   " +
				"uid  INTEGER DEFAULT 0,   "+
				" tid  INTEGER DEFAULT 0,  "+
				" session_id  INTEGER DEFAULT 0," +
				" local_sync_no  INTEGER DEFAULT 0);";
		public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

		public static String getUID(Uri uri){
			return uri.getPathSegments().get(1);
		}

		/**
		 * Appends uid as one segment under users; it is the inverse of getUID.
		 */
		public static Uri buildUserUri(String uid){
			return CONTENT_URI.buildUpon().appendPath(uid).build();
		}

	}
	
}
