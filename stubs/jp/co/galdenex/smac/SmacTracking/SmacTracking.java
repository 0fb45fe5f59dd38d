/*
 * Stand-in for the SMAC tracking SDK (jp.co.galdenex.smac.SmacTracking): SmacTracking, the calls the
 * app makes. Init, install and app events are kept in the SDK's ParamList/ModeParamList (owned by
 * SmacUtils) and read back with the getters; sendTrackApp hands the saved app events over as sent.
 */
package jp.co.galdenex.smac.SmacTracking;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public final class SmacTracking {

	private static final SmacUtils utils = new SmacUtils();

	private SmacTracking() {
	}

	public static synchronized void init(Activity activity, Intent intent, String appName, String packageName) {
		utils.initParams = utils.paramList("sdk_version", utils.SDK_VERSION, "app_name", appName,
				"package_name", packageName, "intent_data", intent == null ? null : intent.getDataString());
	}

	public static synchronized void trackInstall(String trackingId, String value1, String value2) {
		utils.installParams = utils.paramList("tracking_id", trackingId, "value1", value1, "value2", value2);
	}

	public static synchronized void saveTrackApp(String trackingId, String value1, String value2, String value3,
			String value4, String value5) {
		utils.saveApp(utils.modeParamList("tracking_id", trackingId, "value1", value1, "value2", value2,
				"value3", value3, "value4", value4, "value5", value5));
	}

	public static synchronized void sendTrackApp() {
		utils.sendApps();
	}

	/** Parameters of the last init call, or null. */
	public static synchronized List<NameValuePair> getInitParams() {
		return utils.initParams;
	}

	/** Parameters of the last trackInstall call, or null. */
	public static synchronized List<NameValuePair> getInstallParams() {
		return utils.installParams;
	}

	/** App events saved and not sent yet. */
	public static synchronized List<List<NameValuePair>> getSavedApps() {
		return new ArrayList<List<NameValuePair>>(utils.savedApps);
	}

	/** App events that the last sendTrackApp sent. */
	public static synchronized List<List<NameValuePair>> getSentApps() {
		return new ArrayList<List<NameValuePair>>(utils.sentApps);
	}
}
