/*
 * Tests the playlist screen that opens from a medicine box. It covers the title with its count,
 * the row texts, auto play in order or shuffled, the error for an empty box, and drag-to-reorder
 * and delete in edit mode. store() appends a box through PlayListManager id 1 and sets its voices,
 * so box indexes follow the order of store() calls. Playback is checked through the intent the
 * screen starts for PlayVoiceActivity, whose "VOICES" extra carries the list. stored() reads back
 * the saved voice names of box 0 for the reorder checks.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.entity.PlayList;
import jp.co.mitenex.voicesupplement.entity.PlayListManager;
import jp.co.mitenex.voicesupplement.entity.Voices.Voice;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {
	@Test
	public void playlistFromTheMedicineBoxPlaysItsVoicesInOrder() {
		// Three voices in ten slots give the title "box 3/10"; row 1 shows Yuuki23 as "Yuuki,
		// voice 23".
		store("box", Voice.Yuuki1, Voice.Yuuki23, Voice.Yuuki27);
		MedicineBoxActivity box = Robolectric.buildActivity(MedicineBoxActivity.class).setup().get();
		((ListView) box.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.plLabelImage).performClick();
		PlayListActivity playList = TestSupport.follow(box, PlayListActivity.class);
		assertEquals("box 3/10", ((TextView) playList.findViewById(R.id.plTitle)).getText().toString());
		ListView list = playList.findViewById(R.id.listView);
		assertEquals("Yuuki, voice 23", ((TextView) list.getChildAt(1).findViewById(R.id.voiceText)).getText().toString());

		playList.findViewById(R.id.autoPlayBtn).performClick();
		View autoPlay = playList.findViewById(R.id.autoPlaySelectView);
		assertEquals(View.VISIBLE, autoPlay.getVisibility());
		// onPlayOrder is called directly with null rather than through its button; it must pass
		// the three voices in stored order.
		playList.onPlayOrder(null);
		assertEquals(Arrays.asList(Voice.Yuuki1, Voice.Yuuki23, Voice.Yuuki27), played(playList));
		// One second later the auto play choice panel is INVISIBLE again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, autoPlay.getVisibility());
	}

	@Test
	public void oneRowPlaysAloneShuffledPlaysTheSameVoicesAndAnEmptyBoxIsAnError() {
		store("box", Voice.Yuuki1, Voice.Yuuki23, Voice.Yuuki27);
		store("empty");
		PlayListActivity playList = open(0);
		ListView list = playList.findViewById(R.id.listView);
		// A click on row 1 plays Yuuki23 alone.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(Arrays.asList(Voice.Yuuki23), played(playList));
		playList.findViewById(R.id.autoPlayBtn).performClick();
		playList.onPlayRandom(null);
		List<Voice> shuffled = new ArrayList<Voice>(played(playList));
		// A null comparator sorts by natural order, so the shuffled list is checked to contain the
		// same three voices whatever order it came in.
		shuffled.sort(null);
		assertEquals(Arrays.asList(Voice.Yuuki1, Voice.Yuuki23, Voice.Yuuki27), shuffled);

		// Box 1 has no voices, so auto play shows the empty dialog and the choice panel stays
		// hidden.
		PlayListActivity empty = open(1);
		empty.findViewById(R.id.autoPlayBtn).performClick();
		assertEquals(empty.getString(R.string.dialogEmptyMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.autoPlaySelectView).getVisibility());
	}

	@Test
	public void inEditModeDraggingReordersAndIsSavedOnDropAndTheDeleteIconRemovesThatRow() {
		store("box", Voice.Yuuki1, Voice.Yuuki23, Voice.Yuuki27, Voice.Yuuki29);
		PlayListActivity playList = open(0);
		ListView list = playList.findViewById(R.id.listView);
		// Outside edit mode the drag changes nothing; the saved order stays as stored. Yuuki1 is
		// saved as 0_001 and Yuuki23 as 0_023.
		drag(list, 0, 2);
		assertEquals(Arrays.asList("0_001", "0_023", "0_027", "0_029"), stored());

		playList.findViewById(R.id.editBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Edit mode disables auto play and makes the rows not selectable.
		assertFalse(playList.findViewById(R.id.autoPlayBtn).isEnabled());
		assertFalse(list.getAdapter().isEnabled(0));
		// Dragging row 0 to row 2 moves Yuuki1 after Yuuki27, giving 23, 27, 1, 29.
		drag(list, 0, 2);
		assertEquals(Arrays.asList("0_023", "0_027", "0_001", "0_029"), stored());
		// Dragging row 3 (Yuuki29) up to row 1 then gives 23, 29, 27, 1. The new order is saved on
		// the drop and shown in the rows.
		drag(list, 3, 1);
		assertEquals(Arrays.asList("0_023", "0_029", "0_027", "0_001"), stored());
		assertEquals("Yuuki, voice 29", ((TextView) list.getChildAt(1).findViewById(R.id.voiceText)).getText().toString());
		assertEquals(View.VISIBLE, list.getChildAt(3).getVisibility());

		// Row 2 now holds Yuuki27. Its delete icon removes only that voice, and the title count
		// drops to 3.
		list.getChildAt(2).findViewById(R.id.deleteIcon).performClick();
		assertEquals(Arrays.asList("0_023", "0_029", "0_001"), stored());
		assertEquals("box 3/10", ((TextView) playList.findViewById(R.id.plTitle)).getText().toString());
	}

	/** A finger put down on one row, moved in small steps to another row and lifted there. */
	private static void drag(ListView list, int fromRow, int toRow) {
		View from = list.getChildAt(fromRow);
		View to = list.getChildAt(toRow);
		// The finger stays on the horizontal middle of the starting row.
		float x = from.getWidth() / 2f;
		int y = from.getTop() + from.getHeight() / 2;
		int end = to.getTop() + to.getHeight() / 2;
		// The finger moves in 8-pixel steps toward the target row's centre and stops once within 8
		// pixels. For example, starting at y 20 with the centre at 100, it moves 28, 36 and so on
		// up to 92, where the gap is 8.
		int step = end > y ? 8 : -8;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		while (Math.abs(end - y) > 8) {
			y += step;
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
			// 16 ms of looper time after each move lets posted work run between moves.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Idling after the lift lets the drop handling, including the save, finish before the
		// caller reads storage.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static List<Voice> played(PlayListActivity playList) {
		Intent play = shadowOf(playList).getNextStartedActivity();
		assertEquals(PlayVoiceActivity.class.getName(), play.getComponent().getClassName());
		// The extra is read back as a serialized list, so the cast is unchecked.
		return (List<Voice>) play.getSerializableExtra("VOICES");
	}

	private static PlayListActivity open(int box) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayListActivity.class).putExtra("PLAYLIST", box);
		return Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
	}

	private static void store(String title, Voice... voices) {
		PlayListManager manager = new PlayListManager(RuntimeEnvironment.getApplication(), 1);
		PlayList box = manager.createPlayList();
		box.setTitle(title);
		manager.addPlayList(box);
		// The appended box is the last in the array, so its index is size - 1.
		manager.setVoices(manager.getPlayListArray().size() - 1, new ArrayList<Voice>(Arrays.asList(voices)));
	}

	private static List<String> stored() {
		List<String> names = new ArrayList<String>();
		for (String name : new PlayListManager(RuntimeEnvironment.getApplication(), 1).getPlayListArray().get(0).getVoices()) {
			// Null entries are skipped, leaving only the filled names in order.
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}
}
