/*
 * Holds the tracking SDK's fixed settings as constants: server paths built from one host, full
 * http URLs built from those paths, configuration key names, type names, database and table names,
 * preference keys, log names and defaults. Every field is final, and all but DB_NAME are instance
 * fields, so other code reads them through an instance of this class or a subclass. Paths and URLs
 * are built by string concatenation from SMAC_HOST, so changing the host changes every one of them
 * at once.
 */
package jp.co.galdenex.smac.SmacTracking;

/**
 * Constval(integer, string).
 *
 */
public class SmacConst {

	/**
	 * Because it is final and set from a constant, the compiler copies this value into each place
	 * that uses it.
	 */
	protected final String SDK_VERSION = "3.0.0";

	protected final String SMAC_PACKAGE_NAME = "jp.co.galdenex.smac";

	protected final int SMAC_APP_LIMIT_SAVE_MAX = 9999;

	/** save pattern NON_ADD */
	protected final int SMAC_APP_SAVE_NON_ADD = 0;

	/** save pattern Old Rewrite */
	protected final int SMAC_APP_SAVE_OLD_REWRITE = 1;

	/** Number of hours of one session. */
	protected final int SMAC_APP_SAVE_SESSION_HOUR = 24;

	/** # of Limit for compression. */
	protected final int SMAC_APP_COMPRESS_LIMIT = 100;

	protected final String SMAC_HOST = "track-sp.sm-ac.jp";
	protected final String PATH_UUID = SMAC_HOST + "/uuid/index.php";

	protected final String PATH_ACTION_POINT = SMAC_HOST
			+ "/info/get_action_point.php";

	protected final String PATH_CPI_TRACKING = SMAC_HOST + "/track/index.php";

	/**
	 * This path ends with a slash and names no file, unlike the other paths.
	 */
	protected final String PATH_FB_CPI_TRACKING = SMAC_HOST + "/fbtrack/";

	protected final String PATH_APP_TRACKING = SMAC_HOST + "/track/app.php";

	protected final String PATH_HEARTBEAT = SMAC_HOST + "/heartbeat.html";

	protected final String HTTP_PATH_UUID = "http://" + PATH_UUID;

	protected final String HTTP_PATH_ACTION_POINT = "http://"
			+ PATH_ACTION_POINT;

	protected final String HTTP_PATH_TRACKING = "http://" + PATH_CPI_TRACKING;

	protected final String HTTP_PATH_FB_TRACKING = "http://" + PATH_FB_CPI_TRACKING;

	protected final String HTTP_PATH_APP_TRACKING = "http://" + PATH_APP_TRACKING;

	protected final String HTTP_PATH_HEARTBEAT = "http://" + PATH_HEARTBEAT;

	/**
	 * These hold key names only; the values stored under those keys are read elsewhere.
	 */
	protected final String XML_PARAM_NAME_SMAC_SITE_ID = "SMAC_SITE_ID";

	protected final String XML_PARAM_NAME_SMAC_APP_SAVE_MAX = "SMAC_APP_SAVE_MAX";

	protected final String XML_PARAM_NAME_SMAC_APP_SAVE_MODE = "SMAC_APP_SAVE_MODE";

	protected final String XML_PARAM_NAME_SMAC_LOG_MODE = "SMAC_LOG_MODE";

	protected final String XML_PARAM_NAME_SMAC_CV_MODE = "SMAC_CV_MODE";

	/**
	 * The lowercase type names here are plain strings, each separate from the others.
	 */
	protected final String XML_VALUE_TYPE_STRING = "string";

	protected final String XML_VALUE_TYPE_INT = "int";

	protected final String XML_VALUE_TYPE_BOOL = "boolean";

	protected final String XML_VALUE_TYPE_FLOAT = "float";

	// DB Table
	protected final static String DB_NAME = "smacTracking.db";

	/**
	 * Each table name has a TMP_ counterpart below with the same base name: USER, INSTALL and
	 * ACTION.
	 */
	protected final String DB_TABLE_NAME_USER = "USER";

	protected final String DB_TABLE_NAME_INSTALL = "INSTALL";

	protected final String DB_TABLE_NAME_ACTION = "ACTION";

	protected final String DB_TABLE_NAME_TMP_USER = "TMP_USER";

	protected final String DB_TABLE_NAME_TMP_INSTALL = "TMP_INSTALL";

	protected final String DB_TABLE_NAME_TMP_ACTION = "TMP_ACTION";

	/**
	 * Column type names are written as SQL keywords, and INTEGER and INT are kept as two separate
	 * constants.
	 */
	protected final String DB_COLMUN_TYPE_TEXT = "TEXT";

	protected final String DB_COLMUN_TYPE_INTEGER = "INTEGER";

	protected final String DB_COLMUN_TYPE_INT = "INT";

	protected final String DB_VERSION_COLMUN = "DB_VERSION";

	// SharedPreferences
	protected final String PREF_SMAC = "smac_prefs";

	/**
	 * This is the name of one preference key, separate from PREF_SMAC, which holds a different
	 * name.
	 */
	protected final String PREF_SMAC_SESSION_ALIVE_FLG = "session_alive_flg";

	// LOG
	protected final String LOG_FILE_NAME = "smac.log";

	protected final String LOG_SUCCESS_TAG = "SMAC-SUCCESS_LOG";

	protected final String LOG_TRACE_TAG = "SMAC-TRACE_LOG";

	protected final String LOG_ERROR_TAG = "SMAC-ERROR_LOG";

	/**
	 * The tab and newline strings are kept as named constants next to the log names.
	 */
	protected final String CODE_TAB = "\t";

	protected final String CODE_LF = "\n";

	/** LOG MODE DEFAULT */
	protected final boolean SMAC_DEFAULT_LOG_MODE = false;

	/** SAVE MAX DEFAULT */
	protected final int SMAC_APP_DEFAULT_SAVE_MAX = 999;

	/** SAVE DEFAULT */
	protected final int SMAC_APP_DEFAULT_MAX_MODE = SMAC_APP_SAVE_OLD_REWRITE;
}
