/*
 * Runs the launch flow against a local ContentServer. LauncherActivity stores the day's ordered
 * list and a cover banner, then starts SeriesSelectActivity, whose pager is stepped through page
 * by page. The ad controller's static list is reset first so that ads left from an earlier test
 * are not counted. The server is stopped in finally so that a failed assertion does not leave it
 * running. The last page shows an ad; clicking it must open the ad's link URL, and each listed ad
 * must then be reported to the server exactly once.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Preference;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.data.AdcAdData;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchListTest {
	@Test
	public void launchStoresTodaysListAndBannerThenSeriesSelectPagesThemAndTheAdCoverOpensItsAd() throws Exception {
		AdcController.resetDataList();
		ContentServer server = TestSupport.startServer();
		try {
			LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			Preference pref = new Preference(launcher);
			File banner = new File(launcher.getApplicationInfo().dataDir + "/COVER_TEMP/@COVER#6.jpg");
			// Waits for two signs that launch work is done: a stored list for today and a
			// non-empty banner file in the cover temp folder.
			TestSupport.idleUntil(() -> pref.getTopOrdered(VolumeDownloadTest.today()) != null && banner.length() > 0);

			// Two seconds of main-looper time lets the launcher move on and start the next screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(launcher).getNextStartedActivity();
			SeriesSelectActivity select = Robolectric.buildActivity(SeriesSelectActivity.class, next).setup().get();
			ViewGroup pager = VolumeDownloadTest.pager(select);
			// There are eight pages. Six clicks on the arrow at index 2 move the pager to page 6,
			// which holds the banner.
			assertEquals(8, pager.getChildCount());
			for (int page = 0; page < 6; page++) {
				VolumeDownloadTest.arrow(select, 2).performClick();
			}
			ImageView cover = (ImageView) ((ViewGroup) pager.getChildAt(6)).findViewWithTag("@COVER#");
			Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
			Bitmap served;
			try (InputStream in = new URL(server.baseUrl() + "images/banner.png").openStream()) {
				served = BitmapFactory.decodeStream(in);
			}
			// Only width and height are compared, because the shown bitmap and the one decoded
			// here are separate decodes of the same served image.
			assertEquals(served.getWidth() + "x" + served.getHeight(), shown.getWidth() + "x" + shown.getHeight());

			// Five ads must have arrived before the ad page is checked.
			TestSupport.idleUntil(() -> AdcController.getAdDataList().size() == 5);
			// Drains every intent queued so far, so the next intent read is the one started by the
			// ad click.
			while (shadowOf(launcher).getNextStartedActivity() != null) {
			}
			VolumeDownloadTest.arrow(select, 2).performClick();
			ImageView ad = (ImageView) ((ViewGroup) pager.getChildAt(7)).findViewWithTag("@COVER#");
			assertNotNull(ad.getDrawable());
			ad.performClick();
			assertEquals(server.baseUrl() + "talterel/link/1002", shadowOf(launcher).getNextStartedActivity().getDataString());
			for (AdcAdData listed : AdcController.getAdDataList()) {
				// Each listed ad id must reach an impression count of exactly one.
				TestSupport.idleUntil(() -> server.impressionCount(listed.getArticleId()) == 1);
			}
		} finally {
			server.stop();
		}
	}
}
