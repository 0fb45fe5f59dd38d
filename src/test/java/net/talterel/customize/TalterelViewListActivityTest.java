package net.talterel.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.activity.AlbumActivity;
import jp.co.mitenex.voicesupplement.activity.MedicineBoxActivity;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.data.AdcAdData;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TalterelViewListActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ContentServer server;

	@Before
	public void resetAds() {
		// The SDK's ad list is static, so it is cleared for each test to start with no ads.
		AdcController.resetDataList();
	}

	@Test
	public void infoTabOpensTheAdListThatTheSdkFetched() throws Exception {
		withServer(() -> {
			TalterelViewListActivity list = openList();
			// Header at 0 and the first page of 5 ads at 1-5, so the footer sits at 6.
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			assertEquals("Puzzle Garden", text(row(list, 1), R.id.talterel_list_view_appName));
			ImageView icon = row(list, 1).findViewById(R.id.talterel_list_view_appIcon);
			// Icons arrive after the row is bound, so wait until a bitmap is set.
			TestSupport.idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable);
			assertEquals("Pocket Piano", title(list, 5));
			assertEquals("Show the next 5 apps", footerText(list));
		});
	}

	@Test
	public void infoTabShowsTheSecurityErrorWhenTheSdkDidNotInitialize() throws Exception {
		// As at a fresh start, no SDK instance yet; this app does not request INTERNET.
		Field instance = AdcController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
		for (Class<? extends Activity> screen : Arrays.asList(MedicineBoxActivity.class, AlbumActivity.class)) {
			Activity tabs = Robolectric.buildActivity(screen).setup().get();
			tabs.findViewById(R.id.tabInfo).performClick();
			assertNull(shadowOf(tabs).getNextStartedActivity());
			// The screen's name labels which tab screen failed.
			assertEquals(screen.getSimpleName(), app.getString(R.string.talterel_list_view_error_dialog_msg_security), latestDialogMessage());
		}
	}

	@Test
	public void footerLoadsTheNextPagesThenShowsNoMore() throws Exception {
		withServer(() -> {
			TalterelViewListActivity list = openList();
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			// Tapping the footer (position 6) loads 5 more: 10 rows, with the footer now at 11.
			// The next tap finds only 2 more: 12 rows and "No more apps".
			tap(list, 6);
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 10);
			assertEquals("Show the next 5 apps", footerText(list));
			tap(list, 11);
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 12);
			assertEquals("No more apps", footerText(list));
			assertEquals("Math Sprint", title(list, 12));
		});
	}

	@Test
	public void headerReloadsTheListFromTheStart() throws Exception {
		withServer(() -> {
			TalterelViewListActivity list = openList();
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			tap(list, 6);
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 10);
			tap(list, 11);
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 12);
			// The header at position 0 reloads from the first page, back to 5 rows.
			tap(list, 0);
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			assertEquals("Puzzle Garden", title(list, 1));
			assertEquals("Show the next 5 apps", footerText(list));
		});
	}

	@Test
	public void eachShownAdIsSentOneImpression() throws Exception {
		withServer(() -> {
			TalterelViewListActivity list = openList();
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			String[] shown = { "1001", "1002", "1003", "1004", "1005" };
			// Scrolls to rows 5 and 1 so that all five ads get bound.
			row(list, 5);
			row(list, 1);
			TestSupport.idleUntil(() -> Arrays.stream(shown).mapToInt(server::impressionCount).sum() >= shown.length);
			// Waits a little longer so that a duplicate impression would arrive before the exact
			// counts are checked.
			Thread.sleep(300);
			for (String articleId : shown) {
				assertEquals(articleId, 1, server.impressionCount(articleId));
			}
			// 1006 was never loaded, so it must get no impression.
			assertEquals(0, server.impressionCount("1006"));
		});
	}

	@Test
	public void tappingAnAdOpensItsDetailWhoseInstallOpensItsLinkAndCloseReturns() throws Exception {
		withServer(() -> {
			TalterelViewListActivity list = openList();
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			tap(list, 2);
			Intent started = shadowOf(list).getNextStartedActivity();
			TalterelDetailActivity detail = Robolectric.buildActivity(TalterelDetailActivity.class, started).setup().get();
			assertEquals("Star Courier", text(detail.getWindow().getDecorView(), R.id.talterel_detail_view_appName));
			assertEquals("120 yen", text(detail.getWindow().getDecorView(), R.id.talterel_detail_view_price));
			detail.findViewById(R.id.talterel_detail_view_install_button).performClick();
			// The link is started from the application context, so it is read from the
			// application's shadow.
			Intent view = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(server.baseUrl() + "talterel/link/1002", view.getDataString());
			detail.findViewById(R.id.talterel_detail_view_close_button).performClick();
			assertTrue(detail.isFinishing());
		});
	}

	@Test
	public void anInstalledAdOpensTheInstalledItemLinkByRowOrButton() throws Exception {
		// Installed before the list opens, so the row for 1001 shows "Open" and both its row and
		// button open the installed link. Only a prefix is checked, since the link ends with the
		// euid.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.ads.puzzlegarden";
		shadowOf(app.getPackageManager()).installPackage(installed);
		withServer(() -> {
			TalterelViewListActivity list = openList();
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			String link = server.baseUrl() + "talterel/installed?articleId=1001&appId=2001&marketId=com.example.ads.puzzlegarden&euid=";
			tap(list, 1);
			assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(link));
			assertEquals("Open", text(row(list, 1), R.id.talterel_list_view_install_button));
			row(list, 1).findViewById(R.id.talterel_list_view_install_button).performClick();
			assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(link));
			assertEquals("Install", text(row(list, 2), R.id.talterel_list_view_install_button));
			row(list, 2).findViewById(R.id.talterel_list_view_install_button).performClick();
			assertEquals(server.baseUrl() + "talterel/link/1002", shadowOf(app).getNextStartedActivity().getDataString());
		});
	}

	@Test
	public void anAdsAppInstalledWhileTheListIsPausedIsReportedAsAConversion() throws Exception {
		withServer(() -> {
			TalterelViewListActivity list = openList();
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			// Paused through instrumentation only, so the list activity stays in place while the
			// package is installed.
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
			PackageInfo installed = new PackageInfo();
			installed.packageName = "com.example.ads.starcourier";
			shadowOf(app.getPackageManager()).installPackage(installed);
			// Advances the main looper 6 s so the install is noticed, then waits for the report.
			// Only 1002's package was installed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			TestSupport.idleUntil(() -> server.conversionCount("1002") == 1);
			assertEquals(0, server.conversionCount("1001"));
		});
	}

	@Test
	public void aListOfExactlyEightDropsItsFirstThreeWhenARowPastTheFifthIsBound() throws Exception {
		withServer(() -> {
			TalterelViewListActivity list = openList();
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			ArrayList<AdcAdData> ads = AdcController.getAdDataList();
			AdcAdData fourth = ads.get(3);
			// The adapter's list is this same live list. Appending the first three gives 5 + 3 = 8
			// entries.
			ads.addAll(new ArrayList<AdcAdData>(ads.subList(0, 3)));
			((ArrayAdapter<?>) list.getListAdapter()).getView(6, null, list.getListView());
			// Binding position 6 drops indices 0-2, leaving 5 entries that start with the old
			// index 3.
			assertEquals(5, list.getListAdapter().getCount());
			assertSame(fourth, list.getListView().getItemAtPosition(1));
		});
	}

	@Test
	public void rowsShowThePriceOrFreeAndThePriceChangeArrow() throws Exception {
		withServer(() -> {
			TalterelViewListActivity list = openList();
			TestSupport.idleUntil(() -> list.getListAdapter().getCount() == 5);
			// "Free" with no up arrow, and the down arrow hidden but still taking space. A paid
			// row shows one arrow or the other.
			assertRow(row(list, 1), "Free", View.GONE, View.INVISIBLE);
			assertRow(row(list, 2), "120 yen", View.GONE, View.VISIBLE);
			assertRow(row(list, 4), "250 yen", View.VISIBLE, View.GONE);
		});
	}

	@Test
	public void anUnreachableListOrNoNetworkShowsTheNetworkErrors() throws Exception {
		// No server is running, so the list fetch fails with the network error and nothing is
		// added.
		TalterelViewListActivity list = openList();
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.talterel_list_view_error_dialog_msg_network), latestDialogMessage());
		assertEquals(0, list.getListAdapter().getCount());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// With no active network, the error differs, and its OK button closes the list.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		TalterelViewListActivity offline = openList();
		assertEquals(app.getString(R.string.talterel_list_view_error_dialog_msg_init_network), latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(offline.isFinishing());
	}

	private static void assertRow(View row, String price, int up, int down) {
		assertEquals(price, text(row, R.id.talterel_list_view_price));
		assertEquals(up, row.findViewById(R.id.talterel_list_view_arrow_up).getVisibility());
		assertEquals(down, row.findViewById(R.id.talterel_list_view_arrow_down).getVisibility());
	}

	private static String title(TalterelViewListActivity list, int position) {
		return ((AdcAdData) list.getListView().getItemAtPosition(position)).getTitle();
	}

	private interface Body {
		void run() throws Exception;
	}

	private void withServer(Body body) throws Exception {
		server = TestSupport.startServer();
		try {
			body.run();
		} finally {
			server.stop();
		}
	}

	/** The user's way in: the Info tab of a screen with the tab bar. */
	private TalterelViewListActivity openList() {
		MedicineBoxActivity box = Robolectric.buildActivity(MedicineBoxActivity.class).setup().get();
		box.findViewById(R.id.tabInfo).performClick();
		Intent started = shadowOf(box).getNextStartedActivity();
		return Robolectric.buildActivity(TalterelViewListActivity.class, started).setup().get();
	}

	/** The list row at this position (0: header), scrolled into view. */
	private static View row(TalterelViewListActivity list, int position) {
		ListView view = list.getListView();
		view.setSelection(position);
		// Lets the list lay out after the scroll. Children are indexed from the first visible
		// position, not from 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return view.getChildAt(position - view.getFirstVisiblePosition());
	}

	private static void tap(TalterelViewListActivity list, int position) {
		ListView view = list.getListView();
		view.performItemClick(row(list, position), position, view.getItemIdAtPosition(position));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String footerText(TalterelViewListActivity list) {
		return ((TextView) list.findViewById(R.id.talterel_list_view_FooterTextView)).getText().toString();
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must still be showing, not merely have been created.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}
}
