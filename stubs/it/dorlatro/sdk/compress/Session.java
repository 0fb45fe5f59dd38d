/*
 * Stand-in for the dorlatro tracking SDK (it.dorlatro.sdk.compress): Session, which sends the tracked
 * events to the tracking URL with the stored identifiers. Events wait until tracking is ready; while
 * the session runs they go out at once, else at the next setRunning call.
 */
package it.dorlatro.sdk.compress;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public final class Session {

	private static final List<TrackEvent> pending = new ArrayList<TrackEvent>();

	private static boolean running = false;

	private Session() {
	}

	public static void track(String eventName) {
		track(new TrackEvent("event_name", eventName));
	}

	public static void track(int eventId) {
		track(new TrackEvent("event_id", String.valueOf(eventId)));
	}

	public static synchronized void track(TrackEvent event) {
		pending.add(event);
		if (running) {
			sendPending();
		}
	}

	/** Drops the pending events and the identifiers of a start that was refused. */
	public static synchronized void reset() {
		pending.clear();
		AppState.identifiers.clear();
		running = false;
	}

	public static synchronized void setRunning(boolean running) {
		Session.running = running;
		sendPending();
	}

	private static void sendPending() {
		if (!Prefs.isReady()) {
			return;
		}
		for (TrackEvent event : pending) {
			SortedMap<String, String> params = event.params;
			params.putAll(AppState.identifiers);
			HttpRequest request = new HttpRequest(Prefs.buildUrl(params));
			request.execute();
			if (request.statusCode != 200) {
				Prefs.log("Failed to send event " + params + ": HTTP " + request.statusCode);
			}
		}
		pending.clear();
	}
}
