/*
 * Stand-in for the dorlatro tracking SDK (it.dorlatro.sdk): Track, the calls the app makes. The start
 * request and the events run on the SDK's StartupTask; the tracking URL is the system property
 * dorlatro.track.url.
 */
package it.dorlatro.sdk;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

import it.dorlatro.sdk.compress.Prefs;
import it.dorlatro.sdk.compress.StartupTask;
import it.dorlatro.sdk.compress.TrackEvent;

public final class Track {

	private Track() {
	}

	/** Sends the start request; a reply with status 1 makes tracking ready for events. */
	public static void start(Context context, int appId, String appKey) {
		Prefs.put("app_id", String.valueOf(appId));
		Prefs.put("app_key", appKey);
		Prefs.put("identifier_android_id",
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		if (Prefs.get("identifier_uuid") == null) {
			Prefs.put("identifier_uuid", UUID.randomUUID().toString());
		}
		new StartupTask().start();
	}

	/** Sends the event with this id, once tracking is ready (dropped otherwise). */
	public static void event(int eventId) {
		new StartupTask(eventId).start();
	}

	/** Sends a payment event, once tracking is ready (dropped otherwise). */
	public static void payment(String itemName, int itemPrice, String itemCurrency, int itemCount) {
		new StartupTask(new TrackEvent(itemName, itemPrice, itemCurrency, itemCount)).start();
	}
}
