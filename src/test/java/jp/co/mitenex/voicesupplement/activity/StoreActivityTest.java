/*
 * Tests of the store screen against BillingService and AppmartService test doubles, which are
 * reset before each test. The installer package recorded for the app decides which billing path
 * the store uses. Purchases go through a started PurchaseActivity whose result is fed back to the
 * store, or happen in place without any started screen. The tests check what preferences save, how
 * each row shows its item, and that one payment is reported to a tracking endpoint on a local
 * HttpServer. The static helpers open the store, find a row by its adapter item, click and then
 * idle the main looper, and play out a purchase screen's answer.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import it.dorlatro.sdk.Track;
import it.dorlatro.sdk.compress.Prefs;
import jp.app_mart.billing.AppmartService;
import jp.co.galdenex.smac.SmacTracking.SmacTracking;
import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;
import jp.co.mitenex.voicesupplement.entity.Volumes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
	/**
	 * One Preference over the application context is shared by the tests here. Some checks build a
	 * new Preference instead.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final Preference pref = new Preference(app);

	@Before
	public void unpaidStores() {
		// Owned items and allowed purchases set by one test must not carry into the next.
		BillingService.reset();
		AppmartService.reset();
	}

	@Test
	public void listsTheVolumesItemsAndMarksWhatTheStoreReportsOwned() {
		installedFromGooglePlay();
		BillingService.setOwned(Supplement.YuukiYellow.getSkuProductId());
		BillingService.setOwned(Supplement.HaruGold.getSkuProductId());
		for (int volId = 1; volId <= 2; volId++) {
			pref.setPackageId(volId);
			StoreActivity store = openStore();
			List<Supplement> items = Volumes.getShopItems(volId);
			// The list holds one row more than the volume's shop items.
			assertEquals(items.size() + 1, list(store).getAdapter().getCount());
			for (Supplement sup : items) {
				View row = row(store, sup);
				assertEquals(sup.getDescription(app), text(row, R.id.description));
				boolean owned = sup == Supplement.YuukiYellow || sup == Supplement.HaruGold;
				assertEquals(owned, pref.hasPurchase(sup.getSkuProductId()));
				// Subpackage rows are left out of the purchased, price and buy checks.
				if (!sup.isSubpackage()) {
					assertEquals(owned, shown(row, R.id.purchased));
					assertEquals(!owned, shown(row, R.id.price) && shown(row, R.id.buyBtn));
				}
			}
		}
	}

	@Test
	public void googlePlayInstallsUseOnlyGooglePlayOthersBuyThroughAppmart() {
		AppmartService.setOwned(Supplement.YuukiMagenta.getSkuProductId());
		// AppmartService holds one owned item and allows one purchase, but an install from Google
		// Play must ignore both.
		AppmartService.allowNextPurchase(Supplement.YuukiGold.getSkuProductId());
		installedFromGooglePlay();
		StoreActivity store = openStore();
		assertFalse(pref.hasPurchase(Supplement.YuukiMagenta.getSkuProductId()));
		click(row(store, Supplement.YuukiGold), R.id.buyBtn);
		// On a Google Play install, buy starts a purchase screen for a result.
		assertNotNull(shadowOf(store).getNextStartedActivityForResult());

		// Clearing the installer makes this an other install. Reopening the store now saves what
		// AppmartService reports owned.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), null);
		store = openStore();
		assertTrue(pref.hasPurchase(Supplement.YuukiMagenta.getSkuProductId()));
		assertTrue(shown(row(store, Supplement.YuukiMagenta), R.id.purchased));
		click(row(store, Supplement.YuukiSilver), R.id.buyBtn);
		click(row(store, Supplement.YuukiGold), R.id.buyBtn);
		// The AppmartService purchases run without starting any screen. The item that was not
		// allowed stays unpaid, and the allowed one is saved and shown as purchased.
		assertNull(shadowOf(store).getNextStartedActivityForResult());
		assertFalse(pref.hasPurchase(Supplement.YuukiSilver.getSkuProductId()));
		assertTrue(pref.hasPurchase(Supplement.YuukiGold.getSkuProductId()));
		assertTrue(shown(row(store, Supplement.YuukiGold), R.id.purchased));
	}

	@Test
	public void aGooglePlayPurchaseIsSavedAndTrackedOnlyWhenTheStoreLetsItThrough() throws Exception {
		List<String> tracked = new CopyOnWriteArrayList<String>();
		// Port 0 picks a free loopback port. The handler records each raw query and answers with a
		// fixed JSON status.
		HttpServer tracking = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tracking.createContext("/", exchange -> {
			tracked.add(exchange.getRequestURI().getRawQuery());
			byte[] body = "{\"status\":1,\"identifiers\":[]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		tracking.start();
		// Points tracking at the local server. The finally block clears this property and stops
		// the server, even if an assertion fails.
		System.setProperty("dorlatro.track.url", "http://127.0.0.1:" + tracking.getAddress().getPort() + "/");
		try {
			Track.start(app, 2286, "key");
			// Waits until Prefs is ready before any tracking is sent.
			TestSupport.idleUntil(Prefs::isReady);
			SmacTracking.sendTrackApp(); // what earlier tests tracked is sent before this test's
			installedFromGooglePlay();
			StoreActivity store = openStore();
			String sku = Supplement.YuukiYellow.getSkuProductId();

			// Without allowNextPurchase the store refuses: nothing is saved, the buy button stays,
			// and no app is saved or sent for tracking.
			buy(store, Supplement.YuukiYellow);
			assertFalse(pref.hasPurchase(sku));
			assertTrue(shown(row(store, Supplement.YuukiYellow), R.id.buyBtn));
			assertFalse(shown(row(store, Supplement.YuukiYellow), R.id.purchased));
			assertTrue(SmacTracking.getSavedApps().isEmpty() && SmacTracking.getSentApps().isEmpty());

			BillingService.allowNextPurchase(sku);
			buy(store, Supplement.YuukiYellow);
			assertTrue(pref.hasPurchase(sku));
			assertTrue(shown(row(store, Supplement.YuukiYellow), R.id.purchased));
			assertEquals(1, SmacTracking.getSentApps().size());
			// Polls until a payment event that carries this item's name and a price of 100 reaches
			// the server.
			TestSupport.idleUntil(() -> tracked.stream().anyMatch(query -> query.contains("event_name=payment")
					&& query.contains("item_name=" + sku) && query.contains("item_price=100")));

			BillingService.allowNextPurchase(Supplement.YuukiPlatinum.getSkuProductId());
			buy(store, Supplement.YuukiPlatinum);
			View row = row(store, Supplement.YuukiPlatinum);
			// After this purchase the row hides the price and shows the buy button with the
			// download background.
			assertTrue(shown(row, R.id.buyBtn) && !shown(row, R.id.price));
			assertEquals(R.drawable.btn_download, shadowOf(row.findViewById(R.id.buyBtn).getBackground()).getCreatedFromResId());
			// The first item's payment is reported exactly once, even after a second purchase.
			assertEquals(1, tracked.stream().filter(query -> query.contains("item_name=" + sku)).count());
		} finally {
			System.clearProperty("dorlatro.track.url");
			tracking.stop(0);
		}
	}

	@Test
	public void volumeButtonsSwitchVolumeOfferingTheDownloadFirst() throws Exception {
		// Mounted external storage is needed for the download to be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentServer server = TestSupport.startServer();
		try {
			StoreActivity store = openStore();
			click(store.findViewById(R.id.vol2));
			assertEquals(1, pref.getPackageId());
			// Volume 2 is not downloaded yet, so the package stays 1, nothing is started, and a
			// download offer appears instead.
			assertNull(shadowOf(store).getNextStartedActivity());
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.dl_dialog_title), shadowOf(offer).getTitle().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Each poll reads a new Preference until volume 2 is recorded as downloaded.
			TestSupport.idleUntil(() -> new Preference(app).hasDownloaded(2));

			click(store.findViewById(R.id.vol2));
			assertEquals(2, new Preference(app).getPackageId());
			// Once downloaded, the same button switches the package to 2 and starts the store
			// again.
			assertEquals(StoreActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void otherInstallsSaveWhatGooglePlayReportsOwnedAndFallBackToItWhenAppmartFails() {
		BillingService.setOwned(Supplement.YuukiYellow.getSkuProductId());
		openStore();
		// Even on an other install, items that BillingService reports owned are saved when the
		// store opens.
		assertTrue(pref.hasPurchase(Supplement.YuukiYellow.getSkuProductId()));

		// With AppmartService unavailable, owned items and purchases go through BillingService
		// instead.
		AppmartService.setAvailable(false);
		BillingService.setOwned(Supplement.YuukiMagenta.getSkuProductId());
		StoreActivity store = openStore();
		assertTrue(pref.hasPurchase(Supplement.YuukiMagenta.getSkuProductId()));
		BillingService.allowNextPurchase(Supplement.YuukiGold.getSkuProductId());
		buy(store, Supplement.YuukiGold);
		assertTrue(pref.hasPurchase(Supplement.YuukiGold.getSkuProductId()));
	}

	@Test
	public void aPurchaseScreenAnswerThatIsNotACompletedPurchaseSavesNothing() {
		installedFromGooglePlay();
		StoreActivity store = openStore();
		String sku = Supplement.YuukiYellow.getSkuProductId();
		// Purchase data naming the item but carrying no response code.
		Intent paid = new Intent().putExtra(BillingService.PURCHASE_DATA,
				"{\"type\":\"inapp\",\"productId\":\"" + sku + "\",\"orderId\":\"1\",\"purchaseTime\":1}");
		answer(store, Supplement.YuukiYellow, Activity.RESULT_OK, null);
		answer(store, Supplement.YuukiYellow, Activity.RESULT_OK, paid);
		// Three answers: OK with no data, OK with data but no code, and CANCELED with a code of OK
		// added to the same intent. None of them may save the purchase.
		answer(store, Supplement.YuukiYellow, Activity.RESULT_CANCELED, paid.putExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_OK));
		assertFalse(pref.hasPurchase(sku));
		assertTrue(shown(row(store, Supplement.YuukiYellow), R.id.buyBtn));
	}

	@Test
	public void aVolumeSwitchesOnlyWithAllItsFilesThereVolumeOneAlways() throws Exception {
		pref.setPackageId(2);
		pref.download(3);
		File vol3 = new File(Common.getVolPath(app, 3));
		// Preferences claim volume 3 is downloaded, but its folder holds only this one file.
		assertTrue(vol3.mkdirs() && new File(vol3, "check-vol3.mp3").createNewFile());
		StoreActivity store = openStore();
		click(store.findViewById(R.id.vol3));
		// Tapping volume 3 deletes the incomplete folder and offers the download instead of
		// switching.
		assertFalse(vol3.exists());
		assertEquals(app.getString(R.string.dl_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(store).getNextStartedActivity());

		click(store.findViewById(R.id.vol1));
		assertEquals(1, new Preference(app).getPackageId());
		// Volume 1 switches with no file check, and the store is restarted.
		assertEquals(StoreActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
	}

	/** Clicks buy and hands the store this answer of the purchase screen. */
	static void answer(StoreActivity store, Supplement sup, int resultCode, Intent data) {
		click(row(store, sup), R.id.buyBtn);
		// Hands the store the intent it started, paired with the given answer.
		shadowOf(store).receiveResult(shadowOf(store).getNextStartedActivityForResult().intent, resultCode, data);
	}

	static void buy(StoreActivity store, Supplement sup) {
		click(row(store, sup), R.id.buyBtn);
		IntentForResult sent = shadowOf(store).getNextStartedActivityForResult();
		// Creating the purchase screen is enough for it to set its result from the BillingService
		// double. That result is then fed back to the store.
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, sent.intent).create().get();
		shadowOf(store).receiveResult(sent.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Lets work posted after the result, such as saving and row refresh, run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void installedFromGooglePlay() {
		// This installer package name marks the install as coming from Google Play.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
	}

	static StoreActivity openStore() {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		// Runs the work the store posts during setup, such as querying owned items, before any
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		return store;
	}

	static ListView list(StoreActivity store) {
		return (ListView) store.findViewById(R.id.listView);
	}

	/** The row the store's list shows for this item. */
	static View row(StoreActivity store, Supplement sup) {
		ListAdapter adapter = list(store).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are compared by identity. A null convertView makes getView build a fresh row
			// from current state, so callers fetch the row again after each action.
			if (adapter.getItem(i) == sup) {
				return adapter.getView(i, null, list(store));
			}
		}
		throw new AssertionError(sup + " not listed");
	}

	static void click(View row, int id) {
		click(row.findViewById(id));
	}

	static void click(View view) {
		view.performClick();
		// Idles so the click's posted work finishes before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
