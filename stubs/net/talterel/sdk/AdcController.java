/*
 * Stand-in for the talterel ad SDK (net.talterel.sdk): the ad controller. It reads the ad list, a
 * small JSON document, over HTTP from the URL in the system property "talterel.list.url" and adds it
 * page by page to one shared list; it records impressions, opens ad links and loads ad icons.
 *
 * List document: {"installed_item_url": URL, "impression_url": URL (optional), "conversion_url": URL
 * (optional), "ads": [{"article_id", "app_id", "market_id" (the app's package name), "title",
 * "description", "price", "old_price" (optional, -1 when absent), "icon_url", "link_url"}, ...]}.
 * Every URL in it may be relative to the list URL.
 */
package net.talterel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdcController {

	/** System property holding the ad list URL. */
	public static final String LIST_URL_PROPERTY = "talterel.list.url";

	private static final String TAG = "AdcController";

	private static final int TIMEOUT_MILLIS = 10000;

	private static AdcController instance;

	/** The one ad list that every screen and adapter shows. */
	private static final ArrayList<AdcAdData> adDataList = new ArrayList<AdcAdData>();

	/** Loaded icons by URL, so that a row bound again does not load its icon again. */
	private static final Map<String, Bitmap> iconCache = new HashMap<String, Bitmap>();

	private Context context;

	/** The activity that requestDataList() reports to. */
	private Activity activity;

	/** Index in the list document of the first ad not added yet. */
	private int nextIndex;

	/** Number of ads in the list document, or -1 while it has not been read. */
	private int totalCount = -1;

	/** Changed by resetDataList, so that a request started before it adds nothing. */
	private int generation;

	private boolean loading;

	private String impressionUrl;

	private String conversionUrl;

	private AdcController() {}

	/** Creates the single instance (once) and registers the activity. */
	public static void initialize(Activity activity) throws AdcSecurityException {
		if (!requestsInternet(activity)) {
			throw new AdcSecurityException(activity.getPackageName() + " does not request " + Manifest.permission.INTERNET);
		}
		if (instance == null) {
			instance = new AdcController();
		}
		instance.context = activity.getApplicationContext();
		instance.activity = activity;
		AdcUtils.init(instance.context);
	}

	public static boolean isInstance() {
		return instance != null;
	}

	/** Registers the activity that requestDataList() reports to; throws when no network is connected. */
	public static void setActivity(Activity activity) throws AdcInitNotReachableNextworkExcepsion {
		if (instance == null) {
			return;
		}
		instance.activity = activity;
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new AdcInitNotReachableNextworkExcepsion("no connected network");
		}
	}

	public static ArrayList<AdcAdData> getAdDataList() {
		return adDataList;
	}

	/** Empties the list; the next request starts again at the first ad. */
	public static void resetDataList() {
		adDataList.clear();
		if (instance != null) {
			instance.nextIndex = 0;
			instance.totalCount = -1;
			instance.generation++;
			instance.loading = false;
		}
	}

	/** True while the list document has ads not added yet (or has not been read). */
	public static boolean isNextAdData() {
		return instance != null && (instance.totalCount < 0 || instance.nextIndex < instance.totalCount);
	}

	/** Adds the next page, reporting to the activity registered last. */
	public static void requestDataList() {
		if (instance != null) {
			requestDataList(instance.activity, null, null);
		}
	}

	/**
	 * Reads the list in the background and adds its next page (AdcUtils.getAppListCount() ads) to
	 * the shared list. On the UI thread it then refreshes the adapter, restores the progress bar and
	 * tells the listener (if it implements AdcXMLRequestListener / AdcNetworkNotifyListener).
	 */
	public static void requestDataList(final Activity listener, final ArrayAdapter<AdcAdData> adapter, final ProgressBar progressBar) {
		final AdcController controller = instance;
		if (controller == null || controller.loading) {
			return;
		}
		controller.loading = true;
		final int requestGeneration = controller.generation;
		final int firstIndex = controller.nextIndex;
		final String listUrl = System.getProperty(LIST_URL_PROPERTY);
		final int progressVisibility = progressBar == null ? View.GONE : progressBar.getVisibility();
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		new Thread(() -> {
			JSONObject read = null;
			Exception failure = null;
			try {
				if (listUrl == null) {
					throw new IOException(LIST_URL_PROPERTY + " is not set");
				}
				read = new JSONObject(new String(fetch(listUrl), StandardCharsets.UTF_8));
			} catch (IOException | JSONException e) {
				failure = e;
			}
			final JSONObject document = read;
			final Exception readFailure = failure;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (progressBar != null) {
					progressBar.setVisibility(progressVisibility);
				}
				if (requestGeneration != controller.generation) {
					return;
				}
				controller.loading = false;
				Exception error = readFailure;
				if (error == null) {
					try {
						controller.addPage(document, new URL(listUrl), firstIndex);
					} catch (JSONException | MalformedURLException e) {
						error = e;
					}
				}
				if (error != null) {
					reportError(listener, error);
					return;
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (listener instanceof AdcXMLRequestListener) {
					((AdcXMLRequestListener) listener).onAdcXMLRequestSucceful();
				}
			});
		}).start();
	}

	private void addPage(JSONObject document, URL listUrl, int firstIndex) throws JSONException, MalformedURLException {
		JSONArray ads = document.getJSONArray("ads");
		int end = Math.min(firstIndex + AdcUtils.getAppListCount(), ads.length());
		ArrayList<AdcAdData> page = new ArrayList<AdcAdData>();
		for (int i = firstIndex; i < end; i++) {
			AdcAdData ad = new AdcAdData(ads.getJSONObject(i), listUrl);
			ad.setInstalled(isInstalled(context, ad.getMarketId()));
			page.add(ad);
		}
		AdcUtils.setInstalledListItemUrl(new URL(listUrl, document.getString("installed_item_url")).toString());
		impressionUrl = document.has("impression_url") ? new URL(listUrl, document.getString("impression_url")).toString() : null;
		conversionUrl = document.has("conversion_url") ? new URL(listUrl, document.getString("conversion_url")).toString() : null;
		adDataList.addAll(page);
		nextIndex = Math.max(end, firstIndex);
		totalCount = ads.length();
	}

	private static void reportError(Activity listener, Exception error) {
		Log.w(TAG, "ad list not read", error);
		boolean notReachable = error instanceof ConnectException || error instanceof UnknownHostException || error instanceof NoRouteToHostException;
		if (notReachable && listener instanceof AdcNetworkNotifyListener) {
			((AdcNetworkNotifyListener) listener).onAdcRequestNotReachableStatusError();
		} else if (listener instanceof AdcXMLRequestListener) {
			if (error instanceof SocketTimeoutException) {
				((AdcXMLRequestListener) listener).onAdcXMLRequestTimeout(error);
			} else {
				((AdcXMLRequestListener) listener).onAdcXMLRequestError(error);
			}
		}
	}

	/**
	 * Records the ad's impression once: marks it sent (isImpSend) and, when the list names an
	 * impression_url, GETs it with the ad's articleId and the euid in the background.
	 */
	public static void sendImpression(AdcAdData ad) {
		if (ad.isImpSend()) {
			return;
		}
		ad.setImpSend(true);
		if (instance != null && instance.impressionUrl != null) {
			send(AdcUtils.addUrlParam(AdcUtils.addUrlParam(instance.impressionUrl, "articleId", ad.getArticleId()), "euid", AdcUtils.getEuid()));
		}
	}

	/** Opens the URL with an ACTION_VIEW intent. */
	public static void onClick(String url) {
		if (instance == null) {
			Log.w(TAG, "not initialized, not opened: " + url);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		instance.context.startActivity(intent);
	}

	/** Shows the icon at url in the view; the app's talterel_blank_icon shows while it loads. */
	public static void setAppIcon(final ImageView imageView, final String url) {
		imageView.setTag(url);
		Bitmap cached = iconCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		Context context = imageView.getContext();
		imageView.setImageResource(context.getResources().getIdentifier("talterel_blank_icon", "drawable", context.getPackageName()));
		new Thread(() -> {
			Bitmap read = null;
			try {
				byte[] data = fetch(url);
				read = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (IOException e) {
				Log.w(TAG, "icon not loaded: " + url, e);
			}
			final Bitmap icon = read;
			if (icon != null) {
				new Handler(Looper.getMainLooper()).post(() -> {
					iconCache.put(url, icon);
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(icon);
					}
				});
			}
		}).start();
	}

	/**
	 * For AdcConversionSendWatchdog: marks each listed ad whose app got installed meanwhile and, when
	 * the list names a conversion_url, reports it there once.
	 */
	static void sendConversions() {
		if (instance == null) {
			return;
		}
		for (AdcAdData ad : adDataList) {
			if (!ad.isInstalled() && isInstalled(instance.context, ad.getMarketId())) {
				ad.setInstalled(true);
				if (instance.conversionUrl != null) {
					String url = AdcUtils.addUrlParam(instance.conversionUrl, "articleId", ad.getArticleId());
					url = AdcUtils.addUrlParam(url, "appId", ad.getAppId());
					send(AdcUtils.addUrlParam(url, "euid", AdcUtils.getEuid()));
				}
			}
		}
	}

	private static boolean requestsInternet(Context context) {
		try {
			String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			return permissions != null && Arrays.asList(permissions).contains(Manifest.permission.INTERNET);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** GETs url in the background; a failure is logged. */
	private static void send(final String url) {
		new Thread(() -> {
			try {
				fetch(url);
			} catch (IOException e) {
				Log.w(TAG, "not sent: " + url, e);
			}
		}).start();
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			connection.disconnect();
		}
	}
}
