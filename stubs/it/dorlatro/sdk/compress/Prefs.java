/*
 * Stand-in for the dorlatro tracking SDK (it.dorlatro.sdk.compress): Prefs, the SDK's stored values,
 * its log and the tracking URL (system property dorlatro.track.url).
 */
package it.dorlatro.sdk.compress;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class Prefs {

	private static final String TAG = "DorlaTro";

	private static final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

	private Prefs() {
	}

	public static String get(String key) {
		return values.get(key);
	}

	public static void put(String key, String value) {
		values.put(key, value);
	}

	/** The tracking URL with the app id, app key and these parameters; null when no URL is set. */
	public static String buildUrl(SortedMap<String, String> params) {
		String url = System.getProperty("dorlatro.track.url");
		if (url == null) {
			log("No tracking URL set (dorlatro.track.url)");
			return null;
		}
		if (!AppState.sslEnabled) {
			url = url.replaceFirst("^https:", "http:");
		}
		SortedMap<String, String> query = new TreeMap<String, String>(params);
		query.put("app_id", get("app_id"));
		query.put("app_key", get("app_key"));
		StringBuilder builder = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
		try {
			for (Map.Entry<String, String> entry : query.entrySet()) {
				if (entry.getValue() != null) {
					builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return builder.substring(0, builder.length() - 1);
	}

	public static void log(String message) {
		Log.w(TAG, message);
	}

	/** Ready once a start reply had status 1. */
	public static boolean isReady() {
		Integer status = AppState.status;
		return status != null && status.intValue() == 1;
	}
}
