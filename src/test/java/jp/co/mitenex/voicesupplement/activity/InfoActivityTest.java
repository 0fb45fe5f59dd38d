/*
 * Drives InfoActivity under Robolectric to check the page its web view loads first and how its
 * options menu follows the web view's history. Before each test the activity is built, the shadow
 * of its web view is taken, and the menu is filled into a RoboMenu. Each test then pushes history
 * entries onto that shadow and calls onPrepareOptionsMenu again before it reads item visibility,
 * because the menu is not refreshed by anything else here.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import jp.co.mitenex.android.voicesupplement.R;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	/**
	 * The exact URL the activity must load on creation. It is compared as a string, so any change
	 * in its encoding or parameter order fails the test.
	 */
	private static final String PAGE = "https://play.google.com/store/search?q=%E6%B7%BB%E3%81%84%E5%AF%9D%E3%82%AB%E3%83%AC%E3%82%B7&c=apps";
	private static final String LINK = "https://info.example.test/app";

	private InfoActivity info;
	private ShadowWebView web;
	private Menu menu;

	@Before
	public void openInfo() {
		// setup() runs create, start and resume, so the page load has already been issued when the
		// shadow is read.
		info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		web = shadowOf((WebView) info.findViewById(R.id.webView));
		// Nothing else fills this menu under the test runner, so onCreateOptionsMenu is called by
		// hand, once per test.
		menu = new RoboMenu(info);
		info.onCreateOptionsMenu(menu);
	}

	@Test
	public void loadsItsPage() {
		assertEquals(PAGE, web.getLastLoadedUrl());
	}

	@Test
	public void menuShowsBackAndForwardOnlyWhenTheWebViewCanGoThere() {
		// With a single history entry there is nowhere to go in either direction, so both items
		// are hidden.
		web.pushEntryToHistory(PAGE);
		info.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.goback).isVisible());
		assertFalse(menu.findItem(R.id.goforward).isVisible());

		web.pushEntryToHistory(LINK);
		info.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.goback).isVisible());
		assertFalse(menu.findItem(R.id.goforward).isVisible());

		// With PAGE then LINK in the history, going back leaves PAGE current, so back hides and
		// forward shows. Going forward then returns to the two-entry state. Each handled item must
		// return true.
		assertTrue(info.onOptionsItemSelected(menu.findItem(R.id.goback)));
		info.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.goback).isVisible());
		assertTrue(menu.findItem(R.id.goforward).isVisible());

		assertTrue(info.onOptionsItemSelected(menu.findItem(R.id.goforward)));
		info.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.goback).isVisible());
		assertFalse(menu.findItem(R.id.goforward).isVisible());
	}

	@Test
	public void openUrlStartsAViewIntentForTheCurrentUrl() {
		web.pushEntryToHistory(PAGE);
		web.pushEntryToHistory(LINK);
		// The view intent must carry the current history entry, LINK, and not the page loaded at
		// start.
		assertTrue(info.onOptionsItemSelected(menu.findItem(R.id.openurl)));
		Intent started = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(LINK, started.getDataString());
	}
}
