/*
 * Runs one piece of tracking work on its own thread, and which piece depends on the constructor
 * that built it. The no-argument form sends a startup request that carries the stored collector
 * version. It reads the JSON reply into AppState (status, SSL flag, encoded identifiers), stores a
 * newer collector script in Prefs when one is offered, and marks the session running. The other
 * forms return at once if Prefs is not ready; otherwise they track one event and mark the session
 * not running.
 */
package it.dorlatro.sdk.compress;

import java.net.HttpURLConnection;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StartupTask extends Thread {

	private int mode = 0; // 1: startup request, 2: event by index or name, 3: event object

	// event by index or name
	private int index = 0;
	private String message = null;

	// event object
	private TrackEvent event = null;

	public StartupTask() {
		// startup request
		mode = 1;
	}

	public StartupTask(int index) {
		// for event
		mode = 2;
		this.index = index;
	}

	public StartupTask(String message) {
		// for event
		mode = 2;
		this.message = message;
	}

	public StartupTask(TrackEvent event) {
		// for event
		mode = 3;
		this.event = event;
	}

	@Override
	public final void run() {
		// Each constructor sets mode to 1, 2 or 3, so no other value reaches this switch.
		switch (mode) {
		case 1:
			// startup request
			Session.track("start_event");
			SortedMap<String, String> params = new TreeMap<String, String>();
			// When no version is stored yet, "0.0" is sent instead of leaving the parameter out.
			String versionNum = Prefs.get("collector_js_version");
			params.put("adtruth_js_collector_version",
					versionNum == null ? "0.0" : versionNum);
			HttpRequest request = new HttpRequest(Prefs.buildUrl(params));
			request.execute();
			// A 4xx reply clears status to 0, while any other non-200 code breaks without changing
			// status.
			if (request.statusCode >= 400 && request.statusCode < 500) {
				Prefs.log("Failed to initialize request");
				Prefs.log("Please check APP_ID, APP_KEY, and PartTrack's settings your application");
				AppState.status = 0;
				break;
			}
			if (request.statusCode != HttpURLConnection.HTTP_OK) {
				Prefs.log("Failed to initialize request");
				Prefs.log("Please check your device could connect internet");
				Prefs.log("Another case, DorlaTro server might be buzy, so please check later or contact us");
				break;
			}
			try {
				JSONObject jObject = new JSONObject(request.body);
				if (jObject.has("adtruth_js_collector_version")) {
					String jsVersionNumber = jObject
							.getString("adtruth_js_collector_version");
					// Version and script are written together and only for a non-empty version, so
					// they stay paired.
					if (jsVersionNumber != null
							&& jsVersionNumber.length() != 0) {
						Prefs.put("collector_js_version", jsVersionNumber);
						Prefs.put("collector_js", jObject
								.getString("adtruth_js_collector"));
					}
				}
				AppState.status = jObject.getInt("status");
				// Any status other than 1 resets the session and skips the SSL, identifier and
				// running steps.
				if (AppState.status != 1) {
					Prefs.log("Invalid app status received");
					Prefs.log("Please cehck your app status about PartyTack");
					Session.reset();
					break;
				}

				if ((jObject.has("ssl"))
						&& (jObject.getInt("ssl") == 0)) {
					AppState.sslEnabled = false;
				}

				JSONArray identifierArray = jObject.getJSONArray("identifiers");
				for (int i = 0; i < identifierArray.length(); i++) {
					String k = identifierArray.getString(i);
					String v = KeyEncoder.encode(k);
					// Identifiers whose encoded value is empty are not stored.
					if (v.length() > 0) {
						AppState.identifiers.put(k, v);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				AppState.status = 0;
				break;
			}
			Session.setRunning(true);
			break;
		case 2:
			// event by index or name
			if (!Prefs.isReady())
				return;
			// An index of 0 counts as unset, so new StartupTask(0) tracks nothing and leaves the
			// running flag as it was.
			if (index != 0) {
				Session.track(index);
				Session.setRunning(false);
			} else if (message != null) {
				Session.track(message);
				Session.setRunning(false);
			}
			break;
		case 3:
			// event object
			if (!Prefs.isReady())
				return;
			if (event != null) {
				Session.track(event);
				Session.setRunning(false);
			}
			break;
		}
	}
}
