/*
 * Checks three behaviours around LauncherActivity. Opening it from a posted notification marks
 * only that message read. A scheduled local notification fires only once its time has passed.
 * Launch records fixed init and install parameters in SmacTracking. Notification state is held in
 * the static KonectNotificationsAPI, and the scheduling test advances the clock through idleFor on
 * the paused main looper.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.co.galdenex.smac.SmacTracking.SmacTracking;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	@Test
	public void openingANoticeMarksThatNoticeRead() {
		KonectNotificationsAPI.postMessage("n1", "first", null);
		KonectNotificationsAPI.postMessage("n2", "second", null);
		// Posting is processed on the main looper, so the looper is idled before the notification
		// manager is asked for both notifications.
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		Notification first = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The saved intent is what the notification's content intent would launch, so building the
		// activity with it reproduces a tap on the first notice.
		Intent opened = shadowOf(first.contentIntent).getSavedIntent();

		Robolectric.buildActivity(LauncherActivity.class, opened).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// Only "n1" was opened, so "n2" is the one message still unread.
		assertEquals(1, KonectNotificationsAPI.getUnreadMessages().size());
		assertEquals("n2", KonectNotificationsAPI.getUnreadMessages().get(0).getId());
	}

	@Test
	public void aScheduledLocalNotificationReachesTheCallbackAtItsTime() {
		// The notification is scheduled ten seconds ahead. After 8 s nothing has been logged;
		// after 11 s in total the callback has run.
		KonectNotificationsAPI.scheduleLocalNotification("full", new Date(new Date().getTime() + 10000), "hp_max");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertFalse(callbackLogged("id=hp_max, message=full"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(callbackLogged("id=hp_max, message=full"));
	}

	@Test
	public void launchKeepsTheSmacInitAndInstallParameters() {
		Robolectric.buildActivity(LauncherActivity.class).setup();

		// The expected values are compared as the lists' toString output, so both the order and
		// the text of every entry matter.
		assertEquals("[sdk_version=3.0.0, app_name=voice-supplement, package_name=jp.co.mitenex.android.voicesupplement, intent_data]",
				SmacTracking.getInitParams().toString());
		assertEquals("[tracking_id=YOUR_SMAC_TRACKING_ID, value1, value2]", SmacTracking.getInstallParams().toString());
	}

	private static boolean callbackLogged(String text) {
		// Matches a substring of any message logged under the NotificationCallback tag.
		return ShadowLog.getLogsForTag("NotificationCallback").stream().anyMatch(log -> log.msg.contains(text));
	}
}
