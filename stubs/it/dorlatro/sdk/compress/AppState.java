/*
 * Stand-in for the dorlatro tracking SDK (it.dorlatro.sdk.compress): AppState, what the start reply
 * told (app status, SSL, device identifiers).
 */
package it.dorlatro.sdk.compress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppState {

	/** Status of the last start reply; 1 means tracking is ready. */
	public static volatile Integer status = null;

	public static volatile boolean sslEnabled = true;

	/** Identifier name to encoded value, sent with every event. */
	public static final Map<String, String> identifiers = new ConcurrentHashMap<String, String>();

	private AppState() {
	}
}
