/*
 * Stand-in for the talterel ad SDK (net.talterel.sdk): the install conversion watchdog. Between
 * start() (the app's screen pauses, e.g. for the store) and stop() it checks every few seconds, on
 * the UI thread, whether a listed ad's app got installed (AdcController.sendConversions).
 */
package net.talterel.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AdcConversionSendWatchdog {

	private static final long CHECK_INTERVAL_MILLIS = 5000;

	private static Handler handler;

	private static final Runnable CHECK = new Runnable() {

		@Override
		public void run() {
			AdcController.sendConversions();
			if (handler != null) {
				handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
			}
		}
	};

	private AdcConversionSendWatchdog() {}

	public static void start() {
		stop();
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(CHECK, CHECK_INTERVAL_MILLIS);
	}

	public static void stop() {
		if (handler != null) {
			handler.removeCallbacks(CHECK);
			handler = null;
		}
	}
}
