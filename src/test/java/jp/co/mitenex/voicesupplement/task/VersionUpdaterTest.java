package jp.co.mitenex.voicesupplement.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.activity.SeriesSelectActivity;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdaterTest {
	/** Opens series select, lets its version check run to the end and returns the title of the dialog it shows, or null. */
	private static String checkOnSeriesSelect() {
		// Background work of the AsyncTask runs only at runAll(). The idle() after it then runs
		// the main-thread part that shows the dialog.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Clears dialogs left by an earlier call, so null means this check showed none.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(SeriesSelectActivity.class).setup();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	@Test
	public void aMinVersionAboveTheInstalledOneAsksForTheUpdate() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			server.setMinVersion("1.1");
			assertEquals(text(R.string.update_alert_title), checkOnSeriesSelect());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anEqualOrLowerMinVersionAsksNothingWhateverItsLength() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			// Server left at its default minimum version: no dialog.
			assertNull(checkOnSeriesSelect());
			server.setMinVersion("0.9.9");
			assertNull(checkOnSeriesSelect());
			// "1.0.0" has more parts than "1.1" yet must count as no higher than the installed
			// version, while "1.0.1" must count as higher.
			server.setMinVersion("1.0.0");
			assertNull(checkOnSeriesSelect());
			server.setMinVersion("1.0.1");
			assertEquals(text(R.string.update_alert_title), checkOnSeriesSelect());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anUnreachableServerOrAVersionFileThatIsNotJsonShowsTheError() throws Exception {
		// No server started yet, so the version file cannot be reached.
		assertEquals(text(R.string.update_error_alert_title), checkOnSeriesSelect());
		ContentServer server = TestSupport.startServer();
		try {
			server.setVersionDocument("<html>maintenance</html>");
			assertEquals(text(R.string.update_error_alert_title), checkOnSeriesSelect());
		} finally {
			server.stop();
		}
	}
}
