/*
 * Stand-in for the Konect notifications SDK (com.unicon_ltd.konect.sdk): the callback the app hands to
 * KonectNotificationsAPI.initialize, with the five events the app implements.
 */
package com.unicon_ltd.konect.sdk;

import org.json.JSONObject;

public interface IKonectNotificationsCallback {

	/** setupNotifications has finished. */
	void onReady();

	/** A notification (remote: a notice; local: a scheduled one) has arrived. */
	void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground);

	/** The app was opened from a notification that scheduleLocalNotification delivered. */
	void onLaunchFromNotification(String id, String message, JSONObject extra);

	/** The app was opened from a notice's notification. */
	void onLaunchFromMessage(String id, String message, JSONObject extra);

	/** The list of notices has changed. */
	void onUpdateMessages();
}
