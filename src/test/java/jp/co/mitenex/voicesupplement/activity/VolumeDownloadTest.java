package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VolumeDownloadTest {
	/** The key the app stores the day's list under. */
	static String today() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
	}

	static ViewGroup pager(SeriesSelectActivity select) {
		// Child 0 of FrameLayout1 is the pager, and child 2 holds the arrows.
		return (ViewGroup) ((FrameLayout) select.findViewById(R.id.FrameLayout1)).getChildAt(0);
	}

	/** 0: the left arrow, 2: the right one. */
	static View arrow(SeriesSelectActivity select, int index) {
		return ((ViewGroup) ((FrameLayout) select.findViewById(R.id.FrameLayout1)).getChildAt(2)).getChildAt(index);
	}

	/**
	 * A one-entry list, so a pager with 1 page tells it apart from the bundled list's 6.
	 */
	private static final String SERVED_LIST = "[{\"no\":\"0\",\"image\":\"\",\"android_url\":\"2\",\"type\":\"0\"}]";

	@Test
	public void withoutTodaysListOrOfflineTheBundledListIsShown() {
		Preference pref = new Preference(RuntimeEnvironment.getApplication());
		// Stored under an older day, the list is ignored and the bundled 6 pages show.
		pref.setTopOrdered("2000/1/1", SERVED_LIST);
		assertEquals(6, pager(Robolectric.buildActivity(SeriesSelectActivity.class).setup().get()).getChildCount());

		pref.setTopOrdered(today(), SERVED_LIST);
		assertEquals(1, pager(Robolectric.buildActivity(SeriesSelectActivity.class).setup().get()).getChildCount());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the bundled list shows even though today's list is stored.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(6, pager(Robolectric.buildActivity(SeriesSelectActivity.class).setup().get()).getChildCount());
	}

	/** Goes to the volume's page of the bundled list (volume id - 1) and taps its cover. */
	static void tapCover(SeriesSelectActivity select, int volId) {
		// One right-arrow tap per page. Volume 3 takes 2 taps, to page index 2.
		for (int page = 0; page < volId - 1; page++) {
			arrow(select, 2).performClick();
		}
		pager(select).getChildAt(volId - 1).findViewWithTag("@COVER#").performClick();
	}

	static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown since the last ShadowAlertDialog.reset().
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/** Taps YES on the download dialog and waits for the dialog that ends the download. */
	static String downloadFromDialog() {
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return shadowOf(TestSupport.awaitDialog(asked)).getTitle().toString();
	}

	@Test
	public void aVolumeNotYetDownloadedIsFetchedThenItsSoundCheckLeadsToCharacterSelect() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			TestSupport.registerMedia();
			List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
			// Collects every player created, so the last one in the list is the one the sound
			// check started.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
			SeriesSelectActivity select = Robolectric.buildActivity(SeriesSelectActivity.class).setup().get();
			tapCover(select, 2);
			assertEquals(select.getString(R.string.dl_dialog_title), latestDialogTitle());
			assertEquals("ダウンロード完了", downloadFromDialog());
			assertTrue(new Preference(select).hasDownloaded(2));
			assertTrue(Common.checkPackageCompleteness(select, 2));

			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			// Advances the main looper 1.2 s before the sound check button is checked for being
			// shown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
			View check = select.findViewById(R.id.soundCheckBtn);
			assertTrue(check.isShown());
			check.performClick();
			ShadowMediaPlayer checkPlayer = players.get(players.size() - 1);
			// Volume 2 checks with the clip in its downloaded folder, unlike volume 3 below, which
			// uses a bundled resource.
			assertEquals(DataSource.toDataSource(Common.getVolPath(select, 2) + "check-vol2.mp3"), checkPlayer.getDataSource());
			assertTrue(checkPlayer.isReallyPlaying());
			// The next screen (MainActivity) is expected within 2 s of the clip starting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(select).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aDownloadedVolumesCoverOpensTheSoundCheckAndVolume3ChecksWithItsBundledClip() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			TestSupport.registerMedia();
			List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
			tapCover(Robolectric.buildActivity(SeriesSelectActivity.class).setup().get(), 3);
			assertEquals("ダウンロード完了", downloadFromDialog());

			// Without this, the completion dialog of the first download would still be the latest
			// one, and the assertNull below would fail.
			ShadowAlertDialog.reset();
			SeriesSelectActivity select = Robolectric.buildActivity(SeriesSelectActivity.class).setup().get();
			tapCover(select, 3);
			// A cover tap on a downloaded volume must show no dialog at all.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			select.findViewById(R.id.soundCheckBtn).performClick();
			assertEquals(R.raw.check_vol3, players.get(players.size() - 1).getSourceResId());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRefusedKeyOrAMissingPartEndsInTheFailureDialogWithNothingMarked() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// With a wrong apps key, the server refuses the download.
			server.setAppsKey("another-apps-key");
			tapCover(Robolectric.buildActivity(SeriesSelectActivity.class).setup().get(), 2);
			assertEquals("接続に失敗しました", downloadFromDialog());

			server.setAppsKey(Common.DOWNLOAD_APPS_KEY);
			// Right key, but one part is withheld. This must fail the same way, leave volume 2
			// unmarked and leave no vol2.zip behind.
			server.withholdPart("vol2_7");
			tapCover(Robolectric.buildActivity(SeriesSelectActivity.class).setup().get(), 2);
			assertEquals("接続に失敗しました", downloadFromDialog());
			Context context = RuntimeEnvironment.getApplication();
			assertFalse(new Preference(context).hasDownloaded(2));
			assertFalse(new File(Common.getAppPath(context) + "vol2.zip").exists());
		} finally {
			server.stop();
		}
	}
}
