/*
 * Stand-in for the talterel ad SDK (net.talterel.sdk): helpers for the ad list screens (page size,
 * installed-item link, URL parameters, end-user id).
 */
package net.talterel.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AdcUtils {

	/** Ads added to the list by one AdcController.requestDataList call. */
	private static final int APP_LIST_COUNT = 5;

	private static final String PREFERENCES_NAME = "net.talterel.sdk";

	private static final String EUID_KEY = "euid";

	private static Context context;

	private static String installedListItemUrl;

	private AdcUtils() {}

	/** Called by AdcController.initialize with the application context. */
	public static void init(Context applicationContext) {
		context = applicationContext;
	}

	/** Called by AdcController with the list's "installed_item_url", resolved against the list URL. */
	public static void setInstalledListItemUrl(String url) {
		installedListItemUrl = url;
	}

	public static int getAppListCount() {
		return APP_LIST_COUNT;
	}

	/** Page for an ad whose app is installed already; null until an ad list was read. */
	public static String getInstalledListItemUrl() {
		return installedListItemUrl;
	}

	/** Appends key=value (both URL-encoded) to the query of url. */
	public static String addUrlParam(String url, String key, String value) {
		String separator = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
		return url + separator + URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	/** This install's end-user id: made once, then kept in the SDK's preferences. */
	public static String getEuid() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String euid = preferences.getString(EUID_KEY, null);
		if (euid == null) {
			euid = UUID.randomUUID().toString();
			preferences.edit().putString(EUID_KEY, euid).commit();
		}
		return euid;
	}
}
