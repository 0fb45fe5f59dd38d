/*
 * Stand-in for the Konect notifications SDK (com.unicon_ltd.konect.sdk): KonectNotificationsAPI, the calls
 * the app makes, holding its notices in memory for the process. A notice reaches it only through
 * postMessage, which a test calls; a local notification through scheduleLocalNotification. Each one
 * is shown as a system notification whose tap opens the app's launcher activity with
 * EXTRA_MESSAGE_ID or EXTRA_NOTIFICATION_ID, and processIntent turns such an intent into
 * onLaunchFromMessage or onLaunchFromNotification.
 */
package com.unicon_ltd.konect.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class KonectNotificationsAPI {

	/** Extra of an intent opened by a notice's notification: the notice id. */
	public static final String EXTRA_MESSAGE_ID = "com.unicon_ltd.konect.sdk.MESSAGE_ID";
	/** Extra of an intent opened by a local notification: the notification id. */
	public static final String EXTRA_NOTIFICATION_ID = "com.unicon_ltd.konect.sdk.NOTIFICATION_ID";
	private static final String CHANNEL_ID = "konect_notifications";

	/** A notice, or a delivered local notification (extra null). */
	public static final class Message {
		private final String id;
		private final String message;
		private final JSONObject extra;
		private boolean read;

		Message(String id, String message, JSONObject extra) {
			this.id = id;
			this.message = message;
			this.extra = extra;
		}

		public String getId() {
			return id;
		}

		public String getMessage() {
			return message;
		}

		public JSONObject getExtra() {
			return extra;
		}
	}

	private static Context context;
	private static IKonectNotificationsCallback callback;
	private static Handler handler;
	private static final Map<String, Message> messages = new LinkedHashMap<String, Message>();
	private static final Map<String, Message> notifications = new HashMap<String, Message>();
	/** Activities between onStart and onStop; none means the app is in the background. */
	private static int startedActivities;

	private KonectNotificationsAPI() {
	}

	/** Starts the SDK for this process: no notices yet. */
	public static void initialize(Context appContext, IKonectNotificationsCallback sdkCallback) {
		context = appContext.getApplicationContext();
		callback = sdkCallback;
		handler = new Handler(Looper.getMainLooper());
		synchronized (KonectNotificationsAPI.class) {
			messages.clear();
			notifications.clear();
		}
		startedActivities = 0;
		((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) { startedActivities++; }
			public void onActivityStopped(Activity activity) { startedActivities--; }
			public void onActivityCreated(Activity activity, Bundle state) { }
			public void onActivityResumed(Activity activity) { }
			public void onActivityPaused(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			public void onActivityDestroyed(Activity activity) { }
		});
	}

	/** Sets up the notification channel, then reports onReady. */
	public static void setupNotifications() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "お知らせ", NotificationManager.IMPORTANCE_DEFAULT));
		}
		handler.post(() -> callback.onReady());
	}

	/**
	 * Adds an unread notice, as a push of the notices service would: onNotification (remote) and
	 * onUpdateMessages, and a system notification that opens the app with EXTRA_MESSAGE_ID.
	 */
	public static void postMessage(String id, String message, JSONObject extra) {
		Message notice = new Message(id, message, extra);
		synchronized (KonectNotificationsAPI.class) {
			messages.put(id, notice);
		}
		handler.post(() -> {
			callback.onNotification(id, message, extra, true, startedActivities == 0);
			callback.onUpdateMessages();
			showNotification(notice, EXTRA_MESSAGE_ID);
		});
	}

	/** The unread notices, oldest first. */
	public static synchronized List<Message> getUnreadMessages() {
		List<Message> unread = new ArrayList<Message>();
		for (Message notice : messages.values()) {
			if (!notice.read) {
				unread.add(notice);
			}
		}
		return unread;
	}

	/** Marks these notices read; unknown ids (or null) are skipped. */
	public static synchronized void markMessagesRead(List<String> ids) {
		for (String id : ids) {
			Message notice = messages.get(id);
			if (notice != null) {
				notice.read = true;
			}
		}
	}

	/**
	 * At that time (on the main looper), delivers onNotification (local) and shows a system
	 * notification that opens the app with EXTRA_NOTIFICATION_ID.
	 */
	public static void scheduleLocalNotification(String message, Date date, String id) {
		// The caller's Date and this one come from the same clock.
		long delay = Math.max(0, date.getTime() - new Date().getTime());
		handler.postDelayed(() -> {
			Message notification = new Message(id, message, null);
			synchronized (KonectNotificationsAPI.class) {
				notifications.put(id, notification);
			}
			callback.onNotification(id, message, null, false, startedActivities == 0);
			showNotification(notification, EXTRA_NOTIFICATION_ID);
		}, delay);
	}

	/**
	 * An intent that one of this SDK's notifications opened calls onLaunchFromMessage or
	 * onLaunchFromNotification once; the extra is then taken off, as the app passes the same
	 * intent on every resume.
	 */
	public static void processIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
		String notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID);
		intent.removeExtra(EXTRA_MESSAGE_ID);
		intent.removeExtra(EXTRA_NOTIFICATION_ID);
		Message notice;
		Message notification;
		synchronized (KonectNotificationsAPI.class) {
			notice = messageId == null ? null : messages.get(messageId);
			notification = notificationId == null ? null : notifications.get(notificationId);
		}
		if (notice != null) {
			callback.onLaunchFromMessage(notice.id, notice.message, notice.extra);
		}
		if (notification != null) {
			callback.onLaunchFromNotification(notification.id, notification.message, notification.extra);
		}
	}

	private static void showNotification(Message item, String extraName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.putExtra(extraName, item.id);
		int requestCode = (extraName + item.id).hashCode();
		PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(item.message)
				.setContentIntent(pending)
				.setAutoCancel(true);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(requestCode, builder.build());
	}
}
