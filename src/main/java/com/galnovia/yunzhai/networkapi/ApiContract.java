/*
 * Holds the client side of a request/response protocol: the base HTTP address and paths, header
 * sizes, command ids, error codes, and the static state that describes the signed-in client.
 * ClientContractInfo keeps session and device fields in static variables shared by the whole
 * process. loadUserInfo restores those fields from default SharedPreferences, and loadCurrentUid
 * refreshes local_sync_no from the users content provider for the current uid. saveUserInfo writes
 * the fields back to both stores. Lookup methods turn terminal class, terminal type and error
 * codes into Chinese display labels, falling back to an "unknown" label for any value they do not
 * list, and HandlerException carries I/O failures with an optional cause.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.provider.GalnoviaContract;
import com.galnovia.yunzhai.util.L;
import com.galnovia.yunzhai.util.NetworkUtils;

import java.io.IOException;

/**
 * All members are static or nested types, so callers reach everything through the class name.
 */
public final class ApiContract {

	/**
	 * The URI_* values below are relative names with no scheme or host, so a full address needs
	 * this base in front of them.
	 */
	public static final String BASE_HOME_URI = "http://api.example:80/";

	public static final String URI_YUNZHAI_JSON_VIEW = "view";
	/**
	 * The JSON channel path and URI_YUNZHAI hold the same value, so either constant yields the
	 * same resource name.
	 */
	public static final String URI_YUNZHAI_JSON_CHANNEL = "yunzhai.so";
	public static final String URI_YUNZHAI = "yunzhai.so";
	public static final String URI_UPDATE = "verupgrade.so";

	static final public int SEQ_ID = 0;
	
	/**
	 * Stored as a char, Java's unsigned 16-bit type; ClientContractInfo.proto_ver starts as a copy
	 * of it.
	 */
	static final public char DSTP_PROTO_VERSION = 0x02;
	/**
	 * 1024 * 1024 = 1,048,576 bytes, the upper bound for a single PDU.
	 */
	static final public int DSTP_PDU_MAX_LEN = 1024 * 1024;
	/**
	 * Fixed header sizes in bytes; any change to the header fields written or read elsewhere has
	 * to be matched by editing these numbers by hand.
	 */
	static final public int DSTP_PDU_REQ_VERSION_HEADER_LEN = 51;
	static final public int DSTP_PDU_REQ_HEADER_LEN = 67;
	static final public int DSTP_PDU_RESP_HEADER_LEN = 34;
	/**
	 * These two values identify this client; term_class_string(4) and term_type_string(40000) turn
	 * them into the mobile-client and Android-phone labels.
	 */
	static final public int DSTP_HEADER_TERM_CLASS_MOBILE = 0x04;
	static final public int DSTP_HEADER_TERM_TYPE_ANDROID = 40000;
	  
	/**
	 * Captured once when ApiContract is initialised, and the static initialisers of
	 * ClientContractInfo call getApplicationContext on it, so the application instance must exist
	 * before either class is first touched.
	 */
	private static YunzhaiProApplication mDxApp = YunzhaiProApplication.getInstance();
	/**
	 * Process-wide client state held in static fields, with a single copy shared by every caller;
	 * the load and save methods below move it between memory, preferences and the users table.
	 */
	public static class ClientContractInfo {
		public static char proto_ver = DSTP_PROTO_VERSION;
		/**
		 * Evaluated once at class load, like hid, local_mac and local_ip below; later changes to
		 * the version or network are not seen until the class is loaded again in a new process.
		 */
		public static long yunzhai_ver = NetworkUtils.getYunzhaiVersion(mDxApp
				.getApplicationContext());

		/**
		 * These start as empty strings, which saveUserInfo treats as "no user name" when deciding
		 * whether to update suggest_user_name.
		 */
		public static String last_user_name = "";
		public static String last_user_passwd = "";
		public static String suggest_user_name = "";
		public static int point = 0;
		public static int level = 0;
		public static int balance = 0;
		public static byte resyncterm = 0;
		public static byte resyncapp = 0;

		/**
		 * Zero means no identifier; saveUserInfo skips the users table entirely while uid is 0.
		 */
		public static long tid = 0;
		public static long uid = 0;
		public static long session_id = 0;
		/**
		 * Set from preferences by loadUserInfo, then replaced from the users table by
		 * loadCurrentUid when a row for uid exists.
		 */
		public static long local_sync_no = 0;
		public static byte hid[] = NetworkUtils.getIMEI(mDxApp
				.getApplicationContext());
		public static byte local_mac[] = NetworkUtils.getLocalMacAddress(mDxApp
				.getApplicationContext());
		public static int local_ip = NetworkUtils.getLocalIpAddress();
		public static int nat_ip = 0;
		/**
		 * Written by saveUserInfo but not read back by loadUserInfo, so after a restart it begins
		 * at 0.
		 */
		public static long server_sync_no = 0;

		public static int dirnum = 0;
		public static int tagnum = 0;
		public static int tagassocnum = 0;
		public static int infoitemnum = 0;
		public static int filedescnum = 0;

		/**
		 * Running byte totals; they outlive the process only through the save/load pair below.
		 */
		public static long total_send_byte = 0;
		public static long total_receive_byte = 0;

		/**
		 * Reads local_sync_no for the current uid from the users provider. Call it after uid has
		 * been set, for example after loadUserInfo; with uid 0 the selection is "uid=0". If no row
		 * matches, local_sync_no keeps whatever value it had.
		 */
		public static void loadCurrentUid() {
			L.d(ClientContractInfo.class, "loadCurrentUid uid:" + ClientContractInfo.uid);
			ContentResolver resolver = mDxApp.getContentResolver();
			Cursor cursor = resolver.query(GalnoviaContract.UsersTable.CONTENT_URI,
					new String[] { "local_sync_no" },
					"uid" + "="
							+ ClientContractInfo.uid, null, null);
			// A null cursor means the query failed; only a warning is logged and the field is left
			// untouched.
			if (null == cursor) {
				L.w(mDxApp, "loadCurrentUid: " + "query get failed for "
						+ ClientContractInfo.uid);
			} else {
				L.d(mDxApp, "loadCurrentUid: " + "query get "
						+ cursor.getCount() + " for " + ClientContractInfo.uid);
				try {
					// Only the first row is read, and column 0 is local_sync_no because it is the
					// only projected column.
					if (cursor.moveToFirst()) {
						ClientContractInfo.local_sync_no = cursor.getLong(0);
					}
				} finally {
					// finally closes the cursor even if getLong throws.
					cursor.close();
				}
				L.d(mDxApp, "loadCurrentUid" + " local_sync_no: "
						+ ClientContractInfo.local_sync_no);
			}
		}

		/**
		 * Overwrites the identity, session and byte-counter fields from default preferences. Any
		 * key never saved yields an empty string or 0, so on a first run the client has uid 0.
		 * server_sync_no, the device fields and fields such as point and balance are not touched.
		 */
		public static void loadUserInfo() {
			L.d(ClientContractInfo.class, "loadUserInfo start");
			SharedPreferences mSpf = PreferenceManager
					.getDefaultSharedPreferences(mDxApp
							.getApplicationContext());
			
			ClientContractInfo.suggest_user_name = mSpf.getString("suggest_user_name", "");
			ClientContractInfo.last_user_name = mSpf.getString("last_user_name",
					"");
			ClientContractInfo.last_user_passwd = mSpf.getString(
					"last_user_passwd", "");

			// These key names must match the ones saveUserInfo writes, character for character, or
			// the values silently come back as defaults.
			ClientContractInfo.tid = mSpf.getLong("tid", 0);
			ClientContractInfo.uid = mSpf.getLong("uid", 0);

			ClientContractInfo.session_id = mSpf.getLong("session_id", 0);

			ClientContractInfo.local_sync_no = mSpf.getLong(
					"local_sync_no", 0);
			ClientContractInfo.total_send_byte = mSpf
					.getLong("total_send_byte", 0);
			ClientContractInfo.total_receive_byte = mSpf.getLong("total_receive_byte",
					0);
			
			L.d(ClientContractInfo.class, "loadUserInfo finish" + " uid: "
					+ ClientContractInfo.uid + " tid: "
					+ ClientContractInfo.tid + " session_id: "
					+ ClientContractInfo.session_id + " local_sync_no: "
					+ ClientContractInfo.local_sync_no + " user_name: "
					+ ClientContractInfo.last_user_name
					+ " total_send_byte: "
					+ ClientContractInfo.total_send_byte
					+ " total_receive_byte: "
					+ ClientContractInfo.total_receive_byte);
		}

		/**
		 * Writes state to preferences and, when uid is non-zero, upserts the matching row of the
		 * users table. Each value goes through its own edit().commit(), which writes
		 * synchronously, so every key is stored separately rather than as one batch.
		 */
		public static void saveUserInfo() {
			L.d(ClientContractInfo.class, "saveUserInfo: " + uid);
			SharedPreferences mSpf = PreferenceManager
					.getDefaultSharedPreferences(mDxApp
							.getApplicationContext());
			mSpf.edit().putLong("uid", uid).commit();
			mSpf.edit().putLong("tid", tid).commit();
			mSpf.edit().putLong("uid", uid).commit();
			mSpf.edit().putLong("session_id", session_id).commit();
			mSpf.edit().putLong("local_sync_no", local_sync_no).commit();
			mSpf.edit().putLong("server_sync_no", server_sync_no).commit();

			mSpf.edit().putLong("total_send_byte", total_send_byte).commit();
			mSpf.edit().putLong("total_receive_byte", total_receive_byte)
					.commit();

			mSpf.edit().putString("last_user_name", last_user_name).commit();
			mSpf.edit().putString("last_user_passwd", last_user_passwd)
					.commit();
			// suggest_user_name changes only when a user name is set; saving with an empty name
			// keeps the previous suggestion.
			if (!last_user_name.equals("")) {
				mSpf.edit().putString("suggest_user_name", last_user_name).commit();
			}
			
			L.d(mDxApp, "saveUserInfo" + " uid: " + uid + " tid: " + tid
					+ " session_id: " + session_id + " local_sync_no: "
					+ local_sync_no + " user_name: " + last_user_name
					+ " total_send_byte: " + total_send_byte
					+ " total_receive_byte: " + total_receive_byte);
			// With uid 0 there is no row key, so the database step is skipped and only preferences
			// are written.
			if (ClientContractInfo.uid != 0) {
				// The keys put here must be column names of the users table.
				ContentValues values = new ContentValues();
				values.put("username", last_user_name);
				values.put("passwd", last_user_passwd);
				values.put("uid", ClientContractInfo.uid);
				
				values.put("tid", ClientContractInfo.tid);
				values.put("session_id",
						ClientContractInfo.session_id);
				 
				values.put("local_sync_no",
						ClientContractInfo.local_sync_no);
				// Upsert: count the rows for uid, update them if there are any, otherwise insert a
				// new row. For example, with uid 42 and one stored row, found is 1 and the update
				// runs with selection argument "42".
				int found = 0;
				ContentResolver resolver = mDxApp.getContentResolver();
				Cursor cursor = resolver.query(GalnoviaContract.UsersTable.CONTENT_URI, null,
						"uid" + "=" + ClientContractInfo.uid, null,
						null);
				// If the query returns null, neither update nor insert runs and the table is left
				// as it was.
				if (null != cursor) {
					try {
						found = cursor.getCount();
						if (1 <= found) {
							// the row found above, by uid, given as a selection argument
							int rows = resolver.update(
									GalnoviaContract.UsersTable.CONTENT_URI,
									values,
									"uid" + "=?",
									new String[] { String.valueOf(ClientContractInfo.uid) });
							L.d(mDxApp,
									"saveUserInfo" + ": rows updated " + rows
											+ " for " + ClientContractInfo.uid);
						} else {
							Uri uri = resolver.insert(GalnoviaContract.UsersTable.CONTENT_URI,
									values);
							if (uri != null) {
								L.d(mDxApp,
										"saveUserInfo" + ": rows inserted "
												+ uri.toString());
							} else {
								L.d(mDxApp, "saveUserInfo" + ": Uri is null");
							}
						}
					} catch (Exception e) {
						// Exceptions from the count, update or insert are printed and swallowed,
						// so the caller gets no signal that the row was not written.
						e.printStackTrace();
					} finally {
						// Closes the cursor on every path, including after a caught exception.
						cursor.close();
					}
				}
			}
		}
	}

	/**
	 * Static fields holding the most recent version-check result, with one copy shared across the
	 * process.
	 */
	public static class ClientVersionInfo {
		public static int status = 0;
		public static int ServerIP = 0;
		/**
		 * ServerPort, VerNLen and VerDLen are char, unsigned 16-bit, so each holds 0 to 65535.
		 */
		public static char ServerPort = 0;
		public static long LatestVersion = 0;
		public static char VerNLen = 0;
		/**
		 * VerName and VerDesc stay null until assigned, so readers need a null check.
		 */
		public static byte VerName[] = null, VerDesc[] = null;
		public static long LaunchTime = 0;
		public static char VerDLen = 0;
		public static int FileCount = 0, FileLength = 0;
		/**
		 * Preallocated to 16 bytes, the length of an MD5 digest.
		 */
		public static byte FileMD5[] = new byte[16];
		public static int FileType = 0;

	}

	/**
	 * Each response id is its request id with the top bit set, request | 0x80000000. For example,
	 * USER_LOGIN 2 gives USER_LOGIN_RES 0x80000002, and GET_DIR_LIST 256 (0x100) gives 0x80000100.
	 * As Java ints, every id with that bit set is negative.
	 */
	public static interface DSTPCommandId {
		/**
		 * REDIRECT is the top bit alone, with no request part.
		 */
		static final public int DSTP_CMD_REDIRECT = 0x80000000;

		static final public int DSTP_CMD_USER_SIGNIN = 1;

		static final public int DSTP_CMD_USER_SIGNIN_RES = 0x80000001;

		static final public int DSTP_CMD_USER_LOGIN = 2;

		static final public int DSTP_CMD_USER_LOGIN_RES = 0x80000002;

		static final public int DSTP_CMD_USER_KEEP_ALIVE = 3;

		static final public int DSTP_CMD_USER_KEEP_ALIVE_RES = 0x80000003;

		static final public int DSTP_CMD_USER_LOGOUT = 4;

		static final public int DSTP_CMD_USER_LOGOUT_RES = 0x80000004;

		static final public int DSTP_CMD_USER_PASS_MODIFY = 5;

		static final public int DSTP_CMD_USER_PASS_MODIFY_RES = 0x80000005;

		static final public int DSTP_CMD_USER_PROFILE_MODIFY = 6;

		static final public int DSTP_CMD_USER_PROFILE_MODIFY_RES = 0x80000006;

		static final public int DSTP_CMD_USER_ACCOUNT_CHECK = 7;

		static final public int DSTP_CMD_USER_ACCOUNT_CHECK_RES = 0x80000007;

		static final public int DSTP_CMD_TERM_INFO_NOTIFY = 16;

		static final public int DSTP_CMD_TERM_INFO_NOTIFY_RES = 0x80000010;

		static final public int DSTP_CMD_TERM_APP_NOTIFY = 17;

		static final public int DSTP_CMD_TERM_APP_NOTIFY_RES = 0x80000011;

		static final public int DSTP_CMD_GET_USER_INFO = 32;

		static final public int DSTP_CMD_GET_USER_INFO_RES = 0x80000020;

		static final public int DSTP_CMD_GET_TERM_INFO = 33;

		static final public int DSTP_CMD_GET_TERM_INFO_RES = 0x80000021;

		static final public int DSTP_CMD_GET_TERM_LIST = 34;

		static final public int DSTP_CMD_GET_TERM_LIST_RES = 0x80000022;

		static final public int DSTP_CMD_GET_SYNC_NO = 128;

		static final public int DSTP_CMD_GET_SYNC_NO_RES = 0x80000080;

		/**
		 * PUSH_SYNC_NO already carries the response bit and sits between GET (128) and PUT (130);
		 * no constant with value 129 appears in this interface.
		 */
		static final public int DSTP_CMD_PUSH_SYNC_NO = 0x80000081;

		static final public int DSTP_CMD_PUT_SYNC_NO = 130;

		static final public int DSTP_CMD_PUT_SYNC_NO_RES = 0x80000082;

		static final public int DSTP_CMD_GET_DIR_LIST = 256;

		static final public int DSTP_CMD_GET_DIR_LIST_RES = 0x80000100;

		static final public int DSTP_CMD_CREATE_DIR_ITEM = 257;

		static final public int DSTP_CMD_CREATE_DIR_ITEM_RES = 0x80000101;

		static final public int DSTP_CMD_DELETE_DIR_ITEM = 258;

		static final public int DSTP_CMD_DELETE_DIR_ITEM_RES = 0x80000102;

		static final public int DSTP_CMD_MODIFY_DIR_ITEM = 259;

		static final public int DSTP_CMD_MODIFY_DIR_ITEM_RES = 0x80000103;

		static final public int DSTP_CMD_MOVE_DIR_ITEM = 260;

		static final public int DSTP_CMD_MOVE_DIR_ITEM_RES = 0x80000104;

		static final public int DSTP_CMD_MOVE_INFO_ITEM = 261;

		static final public int DSTP_CMD_MOVE_INFO_ITEM_RES = 0x80000105;

		static final public int DSTP_CMD_GET_TAG_LIST = 288;

		static final public int DSTP_CMD_GET_TAG_LIST_RES = 0x80000120;

		static final public int DSTP_CMD_CREATE_TAG = 289;

		static final public int DSTP_CMD_CREATE_TAG_RES = 0x80000121;

		static final public int DSTP_CMD_DELETE_TAG = 290;

		static final public int DSTP_CMD_DELETE_TAG_RES = 0x80000122;

		static final public int DSTP_CMD_MODIFY_TAG = 291;

		static final public int DSTP_CMD_MODIFY_TAG_RES = 0x80000123;

		static final public int DSTP_CMD_GET_TAG_ASSOC_LIST = 304;

		static final public int DSTP_CMD_GET_TAG_ASSOC_LIST_RES = 0x80000130;

		static final public int DSTP_CMD_BIND_TAG = 305;

		static final public int DSTP_CMD_BIND_TAG_RES = 0x80000131;

		static final public int DSTP_CMD_UNBIND_TAG = 306;

		static final public int DSTP_CMD_UNBIND_TAG_RES = 0x80000132;

		/**
		 * Ids are not listed in numeric order: this info-item range, 272 to 275 (0x110 to 0x113),
		 * comes after the tag ranges 288 to 306.
		 */
		static final public int DSTP_CMD_GET_INFO_ITEM_LIST = 272;

		static final public int DSTP_CMD_GET_INFO_ITEM_LIST_RES = 0x80000110;

		static final public int DSTP_CMD_GET_FILE_DESC_LIST = 273;

		static final public int DSTP_CMD_GET_FILE_DESC_LIST_RES = 0x80000111;

		static final public int DSTP_CMD_GET_FILE_STORE = 274;

		static final public int DSTP_CMD_GET_FILE_STORE_RES = 0x80000112;

		static final public int DSTP_CMD_GET_FILE = 275;

		static final public int DSTP_CMD_GET_FILE_RES = 0x80000113;

		static final public int DSTP_CMD_PUT_INFO_ITEM = 320;

		static final public int DSTP_CMD_PUT_INFO_ITEM_RES = 0x80000140;

		static final public int DSTP_CMD_PUT_FILE_DESC = 321;

		static final public int DSTP_CMD_PUT_FILE_DESC_RES = 0x80000141;

		static final public int DSTP_CMD_PUT_FILE = 322;

		static final public int DSTP_CMD_PUT_FILE_RES = 0x80000142;

		static final public int DSTP_CMD_MODIFY_INFO_ITEM = 323;

		static final public int DSTP_CMD_MODIFY_INFO_ITEM_RES = 0x80000143;

		static final public int DSTP_CMD_MODIFY_FILE_DESC = 324;

		static final public int DSTP_CMD_MODIFY_FILE_DESC_RES = 0x80000144;

		static final public int DSTP_CMD_DELETE_INFO_ITEM = 325;

		static final public int DSTP_CMD_DELETE_INFO_ITEM_RES = 0x80000145;

		static final public int DSTP_CMD_DELETE_FILE_DESC = 326;

		static final public int DSTP_CMD_DELETE_FILE_DESC_RES = 0x80000146;
		
		static final public int DSTP_CMD_GENERATE_THUMB = 327;
        
        static final public int DSTP_CMD_GENERATE_THUMB_RES = 0x80000147;

		static final public int DSTP_CMD_COPY_INFO_ITEM = 328;

		static final public int DSTP_CMD_COPY_INFO_ITEM_RES = 0x80000148;

		/**
		 * Version commands use the 0x0F00 range, apart from the data commands above.
		 */
		static final public int DSTP_CMD_VER_CHECK = 0x0F00;

		static final public int DSTP_CMD_VER_CHECK_RES = 0x80000F00;

		static final public int DSTP_CMD_VER_DOWN = 0x0F01;

		static final public int DSTP_CMD_VER_DOWN_RES = 0x80000F01;

		/**
		 * ERROR_RESP is the top bit with the low 16 bits all set.
		 */
		static final public int DSTP_CMD_ERROR_RESP = 0x8000FFFF;

		/**
		 * JSON commands follow the same top-bit rule in the 0x1000 range.
		 */
		static final public int JSON_CMD_GET_CHANNEL_LIST = 0x1001;

		static final public int JSON_CMD_GET_CHANNEL_LIST_RES = 0x80001001;

		static final public int JSON_CMD_GET_CHANNEL_ITEM_LIST = 0x1002;

		static final public int JSON_CMD_GET_CHANNEL_ITEM_LIST_RES = 0x80001002;
	}

	/**
	 * Zero is success and every other code is negative. Server codes are grouped: -100s for
	 * accounts, terminals and sessions, -200s for parameters, directories, items and tags, -300s
	 * for file content, and -500s for resources. -10 to -30 come from the client API itself.
	 */
	public static interface DSTPServerErrorCode {
		static final public int DSTP_EC_OK = 0;

		static final public int DSTP_EC_PARA_INVALID = -200;

		static final public int DSTP_EC_INVALID_USER_ACCOUNT = -100;

		static final public int DSTP_EC_USER_ACCOUNT_EXIST = -101;

		static final public int DSTP_EC_USER_ACCOUNT_NOT_EXIST = -102;

		static final public int DSTP_EC_USER_ACCOUNT_OPEN_FAILED = -103;

		static final public int DSTP_EC_USER_PASSWORD_INCORRECT = -104;

		static final public int DSTP_EC_TERM_INFO_OPEN_FAILED = -105;

		static final public int DSTP_EC_TERM_INFO_CREATE_FAILED = -106;

		static final public int DSTP_EC_SESSION_CREATE_FAILED = -111;

		static final public int DSTP_EC_SESSION_NOT_EXIST = -110;

		static final public int DSTP_EC_TAG_NAME_EXIST = -240;

		static final public int DSTP_EC_TAGID_NOT_EXIST = -241;

		static final public int DSTP_EC_INFO_FILE_NOT_EXIST = -221;

		static final public int DSTP_EC_INFO_ITEM_CID_NOT_EXIST = -220;

		static final public int DSTP_EC_DIR_NAME_EXIST = -210;

		static final public int DSTP_EC_DIRID_NOT_EXIST = -211;

		static final public int DSTP_EC_PARENT_DIRID_NOT_EXIST = -212;

		static final public int DSTP_EC_FILE_CONTENT_NOT_ENOUGH = -300;

		static final public int DSTP_EC_FILE_CONTENT_NOT_CONSISTENT = -301;

		static final public int DSTP_EC_CDN_OPEN_FAILED = -501;

		static final public int DSTP_EC_RESOURCE_ALLOC_FAILED = -500;

		static final public int API_NETWORK_ERROR = -30;

		static final public int API_COMMAND_ENCODE_ERROR = -20;

		static final public int API_NULL = -10;
	}

	/**
	 * Maps terminal classes 1 to 7 to their labels, so 4 gives the mobile-client label. Any other
	 * value, including 0 or a negative, gets the unknown-class label.
	 */
	public static String term_class_string(int termclass) {
		String ret = "未知类别应用";
		switch (termclass) {
		case 1:
			ret = "PC客户端";
			break;
		case 2:
			ret = "PC浏览器扩展";
			break;
		case 3:
			ret = "PC WEB UI版";
			break;
		case 4:
			ret = "手机客户端";
			break;
		case 5:
			ret = "平板电脑终端";
			break;
		case 6:
			ret = "智能电视终端";
			break;
		case 7:
			ret = "第三方终端";
			break;
		}
		return ret;
	}

	/**
	 * Types are spaced by thousands per platform, with the 25xxx browser extensions stepped by
	 * 100. Cases are not in numeric order, but each one breaks, so order does not change the
	 * result. Any unlisted value returns the unknown-type label.
	 */
	public static String term_type_string(int termtype) {
		String ret = "未知类型应用";
		switch (termtype) {
		case 10000:
			ret = "Windows客户端";
			break;
		case 11000:
			ret = "Macintosh客户端";
			break;
		case 12000:
			ret = "Linux客户端";
			break;
		case 30000:
			ret = "PC网页版";
			break;
		case 40000:
			ret = "安卓手机客户端";
			break;
		case 41000:
			ret = "苹果手机客户端";
			break;
		case 42000:
			ret = "WinPhone手机客户端";
			break;
		case 43000:
			ret = "BlackBerry手机客户端";
			break;
		case 44000:
			ret = "Symbian V1手机客户端";
			break;
		case 45000:
			ret = "Symbian V3手机客户端";
			break;
		case 50000:
			ret = "IPad平板客户端";
			break;
		case 21000:
			ret = "Firefox扩展";
			break;
		case 51000:
			ret = "安卓平板客户端";
			break;
		case 52000:
			ret = "Windows商店应用";
			break;
		case 23000:
			ret = "Safari扩展";
			break;
		case 24000:
			ret = "Opera扩展";
			break;
		case 60000:
			ret = "安卓智能电视终端";
			break;
		case 61000:
			ret = "苹果智能电视终端";
			break;
		case 62000:
			ret = "Linux智能电视终端";
			break;
		case 20000:
			ret = "IE浏览器扩展";
			break;
		case 22000:
			ret = "Chrome扩展";
			break;
		case 25000:
			ret = "360安全浏览器扩展";
			break;
		case 25100:
			ret = "搜狗高速浏览器扩展";
			break;
		case 25200:
			ret = "360极速浏览器扩展";
			break;
		case 25300:
			ret = "遨游浏览器扩展";
			break;
		case 25400:
			ret = "QQ浏览器扩展";
			break;
		case 25500:
			ret = "猎豹浏览器扩展";
			break;
		}
		return ret;
	}

	/**
	 * Every constant in DSTPServerErrorCode has a case here, so only codes outside that interface
	 * fall through to the unknown-error label. For example, -104 gives the wrong-password label
	 * and -999 gives the unknown label.
	 */
	public static String getErrorDescription(int error) {
		String ret = "未知错误";
		switch (error) {
		// Case labels must be distinct compile-time constants, so giving two codes the same value
		// in DSTPServerErrorCode would stop this switch from compiling.
		case DSTPServerErrorCode.DSTP_EC_OK:
			ret = "成功";
			break;
		case DSTPServerErrorCode.API_NETWORK_ERROR:
			ret = "网络出错，请检查网络连接";
			break;
		case DSTPServerErrorCode.API_COMMAND_ENCODE_ERROR:
			ret = "DSTP API编码错误";
			break;
		case DSTPServerErrorCode.API_NULL:
			ret = "DSTP API内部错误";
			break;
		case DSTPServerErrorCode.DSTP_EC_INVALID_USER_ACCOUNT:
			ret = "用户账号无效";
			break;
		case DSTPServerErrorCode.DSTP_EC_USER_ACCOUNT_EXIST:
			ret = "用户账号已存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_USER_ACCOUNT_NOT_EXIST:
			ret = "用户账号不存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_USER_ACCOUNT_OPEN_FAILED:
			ret = "用户账号打开失败";
			break;
		case DSTPServerErrorCode.DSTP_EC_USER_PASSWORD_INCORRECT:
			ret = "用户账号密码错误";
			break;
		case DSTPServerErrorCode.DSTP_EC_TERM_INFO_OPEN_FAILED:
			ret = "终端信息打开失败";
			break;
		case DSTPServerErrorCode.DSTP_EC_TERM_INFO_CREATE_FAILED:
			ret = "终端信息创建失败";
			break;
		case DSTPServerErrorCode.DSTP_EC_SESSION_CREATE_FAILED:
			ret = "会话创建失败";
			break;
		case DSTPServerErrorCode.DSTP_EC_SESSION_NOT_EXIST:
			ret = "会话不存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_PARENT_DIRID_NOT_EXIST:
			ret = "目录ID不存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_DIRID_NOT_EXIST:
			ret = "目录不存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_DIR_NAME_EXIST:
			ret = "目录已存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_TAGID_NOT_EXIST:
			ret = "便签ID不存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_TAG_NAME_EXIST:
			ret = "便签名已存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_INFO_FILE_NOT_EXIST:
			ret = "信息文件不存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_INFO_ITEM_CID_NOT_EXIST:
			ret = "信息CID不存在";
			break;
		case DSTPServerErrorCode.DSTP_EC_FILE_CONTENT_NOT_CONSISTENT:
			ret = "文件内容不一致";
			break;
		case DSTPServerErrorCode.DSTP_EC_CDN_OPEN_FAILED:
			ret = "CDN打开失败";
			break;
		case DSTPServerErrorCode.DSTP_EC_FILE_CONTENT_NOT_ENOUGH:
			ret = "文件内容不足";
			break;
		case DSTPServerErrorCode.DSTP_EC_PARA_INVALID:
			ret = "无效的协议参数";
			break;
		case DSTPServerErrorCode.DSTP_EC_RESOURCE_ALLOC_FAILED:
			ret = "资源分配失败";
			break;
		}
		return ret;
	}

	/**
	 * An IOException that can carry a cause; its toString drops the class name that Throwable
	 * would print.
	 */
	public static class HandlerException extends IOException {
		/**
		 * Instantiates a new io exception lack cause.
		 * 
		 * @param message
		 *            the message
		 */
		public HandlerException(String message) {
			super(message);
		}

		/**
		 * Instantiates a new io exception with cause.
		 * 
		 * @param message
		 *            the message
		 * @param cause
		 *            the cause
		 */
		public HandlerException(String message, Throwable cause) {
			// super(message) leaves the cause unset, so this single initCause succeeds; a second
			// initCause call would throw IllegalStateException.
			super(message);
			initCause(cause);
		}

		@Override
		public String toString() {
			// With message "read failed" and a cause, this gives "read failed: " followed by the
			// cause's own toString; without a cause it is just the localized message.
			return getCause() != null ? getLocalizedMessage() + ": "
					+ getCause() : getLocalizedMessage();
		}
	}
}
