/*
 * Tests the horizontal cover pager of the series select screen. Each test starts the activity as
 * the splash does, then drives the pager with arrow clicks and synthetic swipes. After every move
 * it draws a second of frames so the scroll can settle, and then checks the current page, the
 * exact scroll offset and which arrows are visible. It also checks each cover's progress line
 * against voices recorded as played in preferences, the release and rebuild of covers far from
 * view, and how a top-order list whose entry has type 3 leaves that entry out.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Voices.Voice;
import jp.co.mitenex.voicesupplement.entity.Volumes.Volume;

/** The cover pager of the series select screen. */
@RunWith(RobolectricTestRunner.class)
public class SeriesSelectPagingTest {
	/**
	 * Application context used for the intent, for preferences and for string lookups.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private View screen;
	private HorizontalPager pager;
	private View left;
	private View right;

	/** As BaseActivity.seriesSelectScene starts it after the splash. */
	private void start() {
		Intent intent = new Intent(app, SeriesSelectActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		SeriesSelectActivity activity = Robolectric.buildActivity(SeriesSelectActivity.class, intent).setup().get();
		screen = activity.getWindow().getDecorView();
		ViewGroup frame = activity.findViewById(R.id.FrameLayout1);
		// Fixed child positions are assumed: the pager at index 0 of the frame, the arrow group at
		// index 2, and the left and right arrows at indexes 0 and 2 of that group. Reordering the
		// layout breaks these casts.
		pager = (HorizontalPager)frame.getChildAt(0);
		ViewGroup arrows = (ViewGroup)frame.getChildAt(2);
		left = arrows.getChildAt(0);
		right = arrows.getChildAt(2);
	}

	/** The progress line of the cover on the given page. */
	private String progress(int page) {
		String text = ((TextView)pager.getChildAt(page).findViewWithTag("@TEXT#")).getText().toString();
		// Keeps only the text after the last newline. If there is no newline, lastIndexOf gives -1
		// and the whole text is returned.
		return text.substring(text.lastIndexOf('\n') + 1);
	}

	/** A finger drawn across the pager, from and to a share of its width, in the given time. */
	private void swipe(float from, float to, long millis) {
		long down = SystemClock.uptimeMillis();
		// The touch runs along the vertical middle of the pager.
		float y = pager.getHeight() / 2;
		int width = pager.getWidth();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from * width, y, 0));
		for (int step = 1; step <= 10; step++) {
			// Ten evenly spaced move points. For example, from 0.8 to 0.2 at step 5 gives 0.8 +
			// (-0.6) * 5 / 10 = 0.5, the middle of the width.
			float x = (from + (to - from) * step / 10) * width;
			// Event times are spread over millis, so 50 ms makes a fast fling and 2000 ms a slow
			// drag, which the pager treats differently.
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * step / 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, to * width, y, 0));
	}

	/** Lets a second of frames be drawn, as the display does (the pager scrolls in them), and checks the page shown and the arrows. */
	private void assertPage(int page, int leftVisibility, int rightVisibility) {
		// A 1x1 bitmap is enough to make draw run; the pixels are never read.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// 20 frames of 50 ms each make one second.
		for (int frame = 0; frame < 20; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			screen.draw(canvas);
		}
		assertEquals(page, pager.getCurrentScreen());
		// The scroll offset must equal page times width exactly, which proves the scroll has
		// finished and snapped to the page.
		assertEquals(page * pager.getWidth(), pager.getScrollX());
		assertEquals(leftVisibility, left.getVisibility());
		assertEquals(rightVisibility, right.getVisibility());
	}

	@Test
	public void arrowsAndSwipesPageThroughTheCoversEachCountingItsPlayedVoices() {
		Preference pref = new Preference(app);
		// Three voices are marked played. As the assertions show, two of them count toward the
		// first cover and one toward the second.
		pref.play(Voice.Yuuki1);
		pref.play(Voice.Soushirou9);
		pref.play(Voice.Haru1);
		start();
		assertEquals(6, pager.getChildCount());
		assertPage(0, View.INVISIBLE, View.VISIBLE);
		assertEquals("Progress: 2/320", progress(0));

		right.performClick();
		assertPage(1, View.VISIBLE, View.VISIBLE);
		assertEquals("Progress: 1/320", progress(1));

		// A fast leftward fling moves one page forward.
		swipe(0.8f, 0.2f, 50);
		assertPage(2, View.VISIBLE, View.VISIBLE);
		assertEquals("Progress: 0/110", progress(2));

		swipe(0.2f, 0.8f, 50);
		assertPage(1, View.VISIBLE, View.VISIBLE);
		left.performClick();
		assertPage(0, View.INVISIBLE, View.VISIBLE);
	}

	@Test
	public void slowDragsSnapToTheNearestPageTheEndsHoldAndCoversLetGoAreRebuilt() {
		start();
		// A rightward fling on the first page keeps it there, because the ends hold.
		swipe(0.2f, 0.8f, 50);
		assertPage(0, View.INVISIBLE, View.VISIBLE);
		// A slow drag across 60% of the width snaps forward to page 1. The slow 30% drag below
		// snaps back to the same page.
		swipe(0.8f, 0.2f, 2000);
		assertPage(1, View.VISIBLE, View.VISIBLE);
		swipe(0.6f, 0.3f, 2000);
		assertPage(1, View.VISIBLE, View.VISIBLE);

		// Four right-arrow clicks move from page 1 to the last page, 5.
		for (int page = 2; page <= 5; page++) {
			right.performClick();
		}
		assertPage(5, View.VISIBLE, View.INVISIBLE);
		swipe(0.8f, 0.2f, 50);
		assertPage(5, View.VISIBLE, View.INVISIBLE);
		// The first cover, now far from view, has had all its child views removed.
		assertEquals(0, ((ViewGroup)pager.getChildAt(0)).getChildCount());

		for (int page = 4; page >= 0; page--) {
			left.performClick();
		}
		assertPage(0, View.INVISIBLE, View.VISIBLE);
		// Coming back rebuilds the first cover, which shows no plays because this test recorded
		// none.
		assertEquals("Progress: 0/320", progress(0));
	}

	@Test
	public void aType3EntryGetsNoPageAndTheNextCoverTakesItsPlace() {
		Preference pref = new Preference(app);
		// Three top-order entries for today's key. The middle one has type "3", and the last
		// points to "2".
		pref.setTopOrdered(VolumeDownloadTest.today(), "[{\"no\":\"0\",\"image\":\"\",\"android_url\":\"1\",\"type\":\"0\"},"
				+ "{\"no\":\"1\",\"image\":\"\",\"android_url\":\"\",\"type\":\"3\"},"
				+ "{\"no\":\"2\",\"image\":\"\",\"android_url\":\"2\",\"type\":\"0\"}]");
		start();
		// The type-3 entry gets no page, so only two covers remain.
		assertEquals(2, pager.getChildCount());
		right.performClick();
		assertPage(1, View.VISIBLE, View.INVISIBLE);
		TextView text = (TextView)pager.getChildAt(1).findViewWithTag("@TEXT#");
		// The second page shows the title of the entry whose android_url is "2", and tapping its
		// cover selects package 2.
		assertEquals(app.getString(Volume.Volume2.getTitleResrc()), text.getText().toString().split("\n")[0]);
		pager.getChildAt(1).findViewWithTag("@COVER#").performClick();
		assertEquals(2, pref.getPackageId());
	}
}
