package jp.co.mitenex.voicesupplement.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.co.mitenex.android.voicesupplement.BuildConfig;
import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Volumes;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the screens and tasks: logging, the content server's URLs, screen metrics,
 * network state, the app's files and the notices.
 */
public class Common {

	private static final String TAG = "VoiceSupplement";

	/** Setting (system property) that holds the content server's base URL, ending with "/". */
	public static final String SERVER_PROPERTY = "voicesupplement.server";
	/**
	 * Used when the property is not set.
	 */
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

	/** Sent as the form field "apps_key" with every request to the content server. */
	public static final String DOWNLOAD_APPS_KEY = "voicesupplement-apps-key";

	// Set by initSeverURL() from the base URL; the serial URLs are String.format patterns taking
	// the volume id and the serial code.
	public static String DOWNLOAD_BANER_LIST_URL;
	public static String DOWNLOAD_BASE_URL;
	public static String CHECK_SERIALCODE_URL;
	public static String UPDATE_SERIALCODE_URL;
	public static String VERSION_CHECK_URL;

	/** Keys every entry of the top order list must carry. */
	private static final String[] COVER_KEYS = { "no", "image", "android_url", "type" };

	public static void DLog(String msg) {
		DLog(TAG, msg);
	}

	public static void DLog(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf logs a null message as "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	/**
	 * Must run before VersionUpdater is loaded, because it copies VERSION_CHECK_URL into a static
	 * final field.
	 */
	public static void initSeverURL() {
		// The paths are appended directly, so the base must end with "/".
		String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		DOWNLOAD_BANER_LIST_URL = base + "top_order_list";
		DOWNLOAD_BASE_URL = base + "download/";
		CHECK_SERIALCODE_URL = base + "serial/check/%d/%s";
		UPDATE_SERIALCODE_URL = base + "serial/update/%d/%s";
		VERSION_CHECK_URL = base + "version.json";
	}

	/**
	 * Same contract as SeriesSelectActivity.coverOrder: the parsed list, or null when the text is
	 * not a JSON array or an entry lacks one of the four keys.
	 */
	public static JSONArray coverOrder(String sReturn) {
		try {
			JSONArray array = new JSONArray(sReturn);
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				for (String key : COVER_KEYS) {
					// Only the key's presence is checked. A missing key, or an entry that is not
					// an object, throws, and the catch turns that into null.
					entry.getString(key);
				}
			}
			return array;
		} catch (Exception e) {
			DLog("coverOrder", "invalid top order list: " + e);
			return null;
		}
	}

	public static boolean isConnected(Context context) {
		return isConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	public static boolean isConnected(ConnectivityManager cm) {
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network there is no info; this counts as not connected.
		return info != null && info.isConnected();
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Converts a size given in dip to pixels for the screen's density; the callers pass the result
	 * to LayoutParams, which take pixels.
	 */
	public static int px2dip(Context context, int dip) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The +0.5 rounds to the nearest pixel: 10 dip at density 1.5 gives 15, and 11 dip gives
		// 16.5 + 0.5 = 17.
		return (int) (dip * metrics.density + 0.5f);
	}

	/**
	 * Shows the notification SDK's unread notices in one dialog; closing it marks them read.
	 * Nothing is shown when there are none.
	 */
	public static void showAnnouce(Activity activity) {
		List<KonectNotificationsAPI.Message> messages = KonectNotificationsAPI.getUnreadMessages();
		if (messages.isEmpty()) {
			return;
		}
		// The ids are taken now, so closing marks read only the notices shown.
		final List<String> ids = new ArrayList<String>();
		StringBuilder text = new StringBuilder();
		for (KonectNotificationsAPI.Message message : messages) {
			ids.add(message.getId());
			// Notices are split by a blank line, with none before the first.
			text.append(text.length() == 0 ? "" : "\n\n").append(message.getMessage());
		}
		new AlertDialog.Builder(activity)
				.setTitle("お知らせ")
				.setMessage(text.toString())
				.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the close button marks them read; leaving the dialog any other way
						// keeps them unread.
						KonectNotificationsAPI.markMessagesRead(ids);
					}
				})
				.show();
	}

	/** The app's own folder, ending with "/". */
	public static String getAppPath(Context context) {
		return context.getFilesDir().getPath() + "/";
	}

	/** Where a downloaded volume lands: "<app path>vol<id>/". */
	public static String getVolPath(Context context, int volId) {
		return getAppPath(context) + "vol" + volId + "/";
	}

	/** DownloadAsyncTask moves a sub-package's files into its volume's folder. */
	public static String getSubpackageVolPath(Context context, int volId) {
		return getVolPath(context, volId);
	}

	/** Deletes a file, or a folder with everything in it; null or missing is ignored. */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles gives null for a plain file. A folder's children go first, since only an empty
		// folder can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// The result of delete is not checked.
		file.delete();
	}

	/** Free bytes on the external storage. */
	public static long getFreeExternalMemory() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/** Copies the asset into the app path and returns the copy's path. */
	public static String copyFromAssets(Context context, AssetManager assetManager, String name) throws IOException {
		File file = new File(getAppPath(context) + name);
		// Creates the folders an asset name with subfolders needs.
		file.getParentFile().mkdirs();
		InputStream in = assetManager.open(name);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// read gives -1 at the end of the asset.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		return file.getPath();
	}

	/** Extracts the zip into the folder it lies in. */
	public static void unzip(String zip) throws ZipException {
		unzip(zip, new File(zip).getParent());
	}

	public static void unzip(String zip, String destDir) throws ZipException {
		new ZipFile(zip).extractAll(destDir);
	}

	/**
	 * Whether the volume's folder holds every file its screens read: each base (non-sub-package)
	 * voice of its characters, their character select and title call clips, and the sound check
	 * clip.
	 */
	public static boolean checkPackageCompleteness(Context context, int volId) {
		List<String> files = new ArrayList<String>();
		for (Characters.Character chara : Volumes.getVolume(volId).getCharacters()) {
			for (Supplements.Supplement supple : chara.getSupplements()) {
				// Sub-package voices are left out, so a volume counts as complete without them.
				if (!supple.isSubpackage()) {
					for (Voices.Voice voice : supple.getVoices(chara)) {
						files.add(voice.voiceFileName() + ".dat");
					}
				}
			}
			files.add(String.format("character_select_%d.mp3", chara.getId()));
			files.add(String.format("title_call_%d.mp3", chara.getId()));
		}
		files.add(String.format("check-vol%d.mp3", volId));

		String volPath = getVolPath(context, volId);
		for (String file : files) {
			// isFile means a folder with that name does not count. The first missing file ends the
			// check.
			if (!new File(volPath + file).isFile()) {
				DLog("checkPackageCompleteness", "missing: " + volPath + file);
				return false;
			}
		}
		return true;
	}

	/** A prepared player on "<vol path><file>". */
	public static MediaPlayer createPreparedMediaPlayer(Context context, int volId, String file) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(getVolPath(context, volId) + file);
			player.prepare();
		} catch (IOException e) {
			// The player is released before the failure goes up as an unchecked exception.
			player.release();
			throw new IllegalStateException("cannot play " + file, e);
		}
		return player;
	}

	/** Reads a raw resource as UTF-8 properties. */
	public static Properties loadProperties(Context context, int rawResId) {
		Properties prop = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(rawResId);
			try {
				prop.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An unreadable resource gives empty or partly filled properties rather than a
			// failure.
			DLog("loadProperties", "cannot read resource " + rawResId + ": " + e);
		}
		return prop;
	}
}
