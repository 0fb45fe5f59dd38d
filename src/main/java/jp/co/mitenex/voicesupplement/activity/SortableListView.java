package jp.co.mitenex.voicesupplement.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place while it is sortable. A drag starts when a
 * finger put down on a row moves further than the touch slop (a tap still reaches the row's own
 * buttons); a picture of the row then follows the finger and the DragListener moves the data.
 */
public class SortableListView extends ListView {

	/**
	 * onStartDrag returns the position to drag (a negative value refuses the drag);
	 * onDuringDrag returns where the dragged row is after the move; onStopDrag returning true
	 * makes the list redraw its rows.
	 */
	public interface DragListener {
		int onStartDrag(int position);
		int onDuringDrag(int positionFrom, int positionTo);
		boolean onStopDrag(int positionFrom, int positionTo);
	}

	/**
	 * Accepts every drag and leaves the data as it is.
	 */
	public static class SimpleDragListener implements DragListener {
		@Override
		public int onStartDrag(int position) {
			return position;
		}

		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			return positionTo;
		}

		@Override
		public boolean onStopDrag(int positionFrom, int positionTo) {
			return true;
		}
	}

	private final int touchSlop;
	private boolean sortable;
	private DragListener dragListener = new SimpleDragListener();
	private int downPosition = INVALID_POSITION;
	private int startPosition = INVALID_POSITION;
	private int dragPosition = INVALID_POSITION;
	private int downY, dragY, dragOffsetY;
	private Bitmap dragBitmap;

	public SortableListView(Context context) {
		this(context, null);
	}

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (sortable && handleDrag(event)) {
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (sortable && handleDrag(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns true while the event belongs to a drag, so neither the rows nor the list's own
	 * scrolling see it.
	 */
	private boolean handleDrag(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			// INVALID_POSITION when the finger is not on a row; no drag can start from there.
			downPosition = pointToPosition(x, y);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (dragBitmap == null) {
				// Only vertical distance counts toward the slop.
				if (downPosition == INVALID_POSITION || Math.abs(y - downY) <= touchSlop) {
					return false;
				}
				startDrag(event);
				// startDrag may refuse: the row is off-screen, has zero size, or the listener says
				// no. The event then goes to the list as usual.
				return dragBitmap != null;
			}
			moveDrag(x, y);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downPosition = INVALID_POSITION;
			if (dragBitmap == null) {
				return false;
			}
			stopDrag();
			return true;
		}
		// Other actions, such as a second pointer, are kept from the list while a drag runs.
		return dragBitmap != null;
	}

	private void startDrag(MotionEvent event) {
		// Child views cover only the visible rows, so the index is the position minus the first
		// visible one.
		View row = getChildAt(downPosition - getFirstVisiblePosition());
		if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
			return;
		}

		// The picture is taken before the listener runs, since it may hide the row.
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));

		int position = dragListener.onStartDrag(downPosition);
		if (position < 0) {
			// A refused drag frees the picture and forgets the down row, so later moves of this
			// touch do not ask again.
			bitmap.recycle();
			downPosition = INVALID_POSITION;
			return;
		}

		dragBitmap = bitmap;
		startPosition = dragPosition = position;
		// Keeps the picture where the row sat under the finger: a finger down at y 130 on a row
		// whose top is 100 draws the picture 30 px above the finger.
		dragOffsetY = downY - row.getTop();
		dragY = (int)event.getY();

		// The list's own press and scroll handling for this touch ends here.
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		// The cancel goes straight to ListView, past handleDrag, so the drag does not see it.
		super.onTouchEvent(cancel);
		cancel.recycle();
		invalidate();
	}

	private void moveDrag(int x, int y) {
		dragY = y;

		// Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
		int edge = getHeight() / 6;
		if (y < edge) {
			// Inside the top sixth the list scrolls by a quarter of the distance into the band:
			// height 600, edge 100, finger at 20 scrolls by (20 - 100) / 4 = -20 px.
			scrollListBy((y - edge) / 4);
		} else if (y > getHeight() - edge) {
			scrollListBy((y - getHeight() + edge) / 4);
		}

		// The hidden dragged row is not found by pointToPosition, so hovering over it moves nothing.
		int position = pointToPosition(x, y);
		if (position != INVALID_POSITION && position != dragPosition) {
			// The listener's answer becomes the dragged row's position for the next move.
			dragPosition = dragListener.onDuringDrag(dragPosition, position);
		}
		invalidate();
	}

	private void stopDrag() {
		dragBitmap.recycle();
		dragBitmap = null;

		// The listener gets the row the drag started on and the last place the row moved to.
		if (dragListener.onStopDrag(startPosition, dragPosition)) {
			invalidateViews();
		}
		startPosition = dragPosition = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, null);
		}
	}
}
