package jp.co.mitenex.voicesupplement.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one page per width of the pager, and pages between them with a
 * horizontal swipe that snaps to the nearest page (or the next one on a fling).
 */
public class HorizontalPager extends ViewGroup {
	// Fling speed, in pixels per second, above which a swipe moves one page whatever its length.
	private static final int SNAP_VELOCITY = 600;

	/**
	 * Called with the new page index, only when the page actually changes.
	 */
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private OnScreenSwitchListener onScreenSwitchListener;
	private int currentScreen;
	private boolean scrollEnabled = true;
	private boolean dragging;
	private float downX, downY, lastMotionX;

	public HorizontalPager(Context context) {
		super(context);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Moves to the given page, clamped to the pages that exist; the listener hears of it when the
	 * page changes.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		if (animate) {
			snapToScreen(screen);
		} else {
			// A running snap is stopped first, or computeScroll would carry on and undo the jump.
			scroller.forceFinished(true);
			switchTo(clamp(screen));
			scrollTo(currentScreen * getWidth(), 0);
		}
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		onScreenSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;

		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
		}

		// A new width moves the pages, so the current one is brought back into view.
		if (changed && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// postInvalidate brings computeScroll back each frame until the scroller finishes.
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * Takes the touch from the pages once the finger has moved sideways further than the touch
	 * slop, so taps still reach the pages.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!scrollEnabled) {
			return false;
		}
		trackVelocity(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastMotionX = event.getX();
			downY = event.getY();
			// A down while a snap is still animating takes the touch at once, so the finger can
			// catch the moving page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(event.getX() - downX);
			// The move must pass the touch slop and be wider than it is tall; lastMotionX restarts
			// here so the page does not jump by the slop distance on the first scroll.
			if (!dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
				dragging = true;
				lastMotionX = event.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			releaseVelocity();
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!scrollEnabled) {
			return false;
		}
		trackVelocity(event);
		float x = event.getX();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Left edge of the last page: with 3 pages 400 px wide, 800. It never goes below 0,
			// even with no children.
			int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
			// The finger moving left (x falling) scrolls right, toward later pages.
			int scrollX = getScrollX() + (int)(lastMotionX - x);
			scrollTo(Math.max(0, Math.min(scrollX, maxScroll)), 0);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
			// Units of 1000 give pixels per second, the unit of SNAP_VELOCITY.
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			// Nearest page by its middle: scrollX 620 with width 400 gives (620 + 200) / 400 = 2.
			// A zero width keeps the current page and avoids dividing by zero.
			int screen = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : currentScreen;

			// A fast swipe to the right shows the previous page, to the left the next one.
			if (velocity > SNAP_VELOCITY) {
				screen = currentScreen - 1;
			} else if (velocity < -SNAP_VELOCITY) {
				screen = currentScreen + 1;
			}
			snapToScreen(screen);
			dragging = false;
			releaseVelocity();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToScreen(currentScreen);
			dragging = false;
			releaseVelocity();
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		// Out-of-range pages are pulled back; with no children, min gives -1 and max then gives 0.
		screen = clamp(screen);
		int deltaX = screen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, deltaX, 0);
		invalidate();
		// The listener hears of the new page when the animation starts, not when it ends.
		switchTo(screen);
	}

	private void switchTo(int screen) {
		if (screen != currentScreen) {
			currentScreen = screen;
			if (onScreenSwitchListener != null) {
				onScreenSwitchListener.onScreenSwitched(screen);
			}
		}
	}

	private int clamp(int screen) {
		return Math.max(0, Math.min(screen, getChildCount() - 1));
	}

	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void releaseVelocity() {
		if (velocityTracker != null) {
			// Each touch gets a fresh tracker from trackVelocity, so old movements do not add to
			// the next fling.
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
