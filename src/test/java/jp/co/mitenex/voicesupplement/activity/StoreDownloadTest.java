/*
 * Store download tests against a local ContentServer: a free subpackage download and the serial
 * code flow, which checks a code, downloads, marks the code used and shows a passcode dialog. Rows
 * are found by scrolling the real ListView and matching the item tagged on each row's buy button.
 * Background work and dialogs are awaited through TestSupport. The failure cases alter the
 * server's key or withhold a file part, and then check that the code stays unused and nothing is
 * recorded as downloaded.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest {
	/** Scrolls the store's list down to the item, as a user would, and returns its row. */
	private static View row(StoreActivity store, Supplement item) {
		ListView list = (ListView) store.findViewById(R.id.listView);
		// Scrolling up by the height times the count always reaches the top, whatever the
		// position.
		list.scrollListBy(-list.getHeight() * list.getCount());
		// At most one turn per row, each scrolling half a screen, so every row comes into view
		// before the helper gives up.
		for (int turn = 0; turn < list.getCount(); turn++) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View buy = list.getChildAt(i).findViewById(R.id.buyBtn);
				// Rows without a buy button are skipped, and rows are matched by the identity of
				// the item tagged on the button.
				if (buy != null && buy.getTag() == item) {
					return list.getChildAt(i);
				}
			}
			list.scrollListBy(list.getHeight() / 2);
		}
		throw new AssertionError("no row for " + item);
	}

	private static int background(View row, int id) {
		View button = row.findViewById(id);
		// Gives 0 for a hidden button, otherwise the drawable resource it was created from.
		return button.getVisibility() == View.VISIBLE ? shadowOf(button.getBackground()).getCreatedFromResId() : 0;
	}

	/** Types the code into the serial item's row and taps its send button. */
	private static void sendSerial(StoreActivity store, String code) {
		View row = row(store, Supplement.Vol1Special);
		((EditText) row.findViewById(R.id.passcodeInput)).setText(code);
		// The serial code travels through the row's buy button.
		row.findViewById(R.id.buyBtn).performClick();
	}

	@Test
	public void aFreeSubPackageDownloadsAndItsRowShowsCompletion() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
			assertEquals(R.drawable.btn_download, background(row(store, Supplement.YuukiPink), R.id.buyBtn));
			row(store, Supplement.YuukiPink).findViewById(R.id.buyBtn).performClick();
			Preference pref = new Preference(store);
			TestSupport.idleUntil(() -> pref.hasDownloadedSubpackage(1, Supplement.YuukiPink.getId()));
			// After the download flag is set, idling runs the posted row refresh before the
			// backgrounds are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.drawable.btn_completion, background(row(store, Supplement.YuukiPink), R.id.purchased));
			assertEquals(0, background(row(store, Supplement.YuukiPink), R.id.buyBtn));
			String voice = Voices.getVoices(Supplement.YuukiPink.getId(), 0).get(0).voiceFileName();
			// The first voice of the subpackage is stored as its file name plus ".dat" in the
			// volume 1 folder.
			assertTrue(new File(Common.getVolPath(store, 1) + voice + ".dat").isFile());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aValidSerialCodeIsCheckedDownloadedConsumedAndItsRowShowsVerified() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
			sendSerial(store, "vs1serial0001");
			AlertDialog passcode = TestSupport.awaitDialog(null);
			assertTrue(shadowOf(passcode).getMessage().toString().endsWith("Passcode: P1A7K3"));
			// The server has already marked the code used when the passcode dialog appears.
			assertTrue(server.isSerialUsed(1, "vs1serial0001"));
			passcode.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.drawable.btn_verified, background(row(store, Supplement.Vol1Special), R.id.purchased));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aCodeWithAnUpperCaseLetterIsRefusedBeforeAnyRequest() {
		// A paused executor queues AsyncTasks without running them. An empty queue proves the code
		// was refused before any background request.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		sendSerial(store, "vs1Serial0001");
		assertEquals(store.getString(R.string.invalid_passcode), ShadowToast.getTextOfLatestToast());
		assertFalse(background.hasQueuedTasks());
	}

	@Test
	public void anUnknownUsedOrRefusedCodeOrAFailedDownloadEndsInTheFailureDialogLeavingTheCodeUnused() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
			assertEquals("コードが不正です", failureOf(store, "vs1serial0404"));
			assertEquals("使用済みのコードです。", failureOf(store, "vs1serial0009"));
			// A wrong apps key makes the server refuse, and the key is restored so the next case
			// reaches the download.
			server.setAppsKey("another-apps-key");
			assertEquals("サーバーとの通信に失敗しました。(403)", failureOf(store, "vs1serial0001"));
			server.setAppsKey(Common.DOWNLOAD_APPS_KEY);
			// Withholding one file part makes the download fail after a valid code. The code must
			// then stay unused and the subpackage not downloaded.
			server.withholdPart("vol1_genre28_0");
			assertEquals("ダウンロードに失敗", failureOf(store, "vs1serial0001"));
			assertFalse(server.isSerialUsed(1, "vs1serial0001"));
			assertFalse(new Preference(store).hasDownloadedSubpackage(1, Supplement.Vol1Special.getId()));
		} finally {
			server.stop();
		}
	}

	/** Sends the code and returns the message of the failure dialog it ends in. */
	private static String failureOf(StoreActivity store, String code) {
		sendSerial(store, code);
		AlertDialog failure = TestSupport.awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
		// Every failure path must end in a dialog with this same title; only the message differs.
		assertEquals("シリアルコード認証失敗", shadowOf(failure).getTitle().toString());
		return shadowOf(failure).getMessage().toString();
	}
}
