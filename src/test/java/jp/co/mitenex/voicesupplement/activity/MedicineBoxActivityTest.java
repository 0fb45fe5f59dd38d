/*
 * Tests the medicine box screen, where each stored playlist shows as a box. The tests cover adding
 * boxes through the edit view, the limit that hides the add button, deleting in edit mode, and
 * editing a box's title and colours. Boxes are saved through PlayListManager with id 1, and
 * stored() reads them back through a new manager, so the checks see what was saved and not only
 * what the list view shows. Each add goes through the "+" button, the title field and onEditOK,
 * then one second of main-looper time so that posted work can finish.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.entity.PlayList;
import jp.co.mitenex.voicesupplement.entity.PlayListManager;

@RunWith(RobolectricTestRunner.class)
public class MedicineBoxActivityTest {
	@Test
	public void medicineBoxFromTheAlbumAddsABoxAndOpensItsPlaylist() {
		// seg_right on the album screen leads to the medicine box; follow must return the
		// MedicineBoxActivity that was started.
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		album.findViewById(R.id.seg_right).performClick();
		MedicineBoxActivity box = TestSupport.follow(album, MedicineBoxActivity.class);
		// An empty title is saved as "Play list", and a new box shows 0 of 10 voices.
		add(box, "");

		ListView list = box.findViewById(R.id.listView);
		assertEquals("Play list", text(list.getChildAt(0), R.id.plTitleText));
		assertEquals("0/10", text(list.getChildAt(0), R.id.plCountText));
		// Outside edit mode, tapping a box's label opens its playlist with the same title and
		// count.
		list.getChildAt(0).findViewById(R.id.plLabelImage).performClick();
		PlayListActivity playList = TestSupport.follow(box, PlayListActivity.class);
		assertEquals("Play list 0/10", ((TextView) playList.findViewById(R.id.plTitle)).getText().toString());
	}

	@Test
	public void theAddButtonHidesAtSixBoxesAndADeleteInEditModeShowsItAgain() {
		MedicineBoxActivity box = Robolectric.buildActivity(MedicineBoxActivity.class).setup().get();
		for (int i = 0; i < 6; i++) {
			add(box, "box" + i);
		}
		View addButton = box.findViewById(R.id.addBtn);
		// After six boxes the add button is INVISIBLE, which keeps its place in the layout.
		assertEquals(View.INVISIBLE, addButton.getVisibility());
		ListView list = box.findViewById(R.id.listView);
		// Row 1 is "box1"; outside edit mode its delete button is GONE.
		View delete = list.getChildAt(1).findViewById(R.id.deleteBtn);
		assertEquals(View.GONE, delete.getVisibility());
		// Calling onDelete directly outside edit mode removes nothing: six boxes remain.
		box.onDelete(delete);
		assertEquals(6, stored().size());

		box.findViewById(R.id.editBtn).performClick();
		// Idling lets the rows redraw for edit mode, in which the delete buttons are visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<PlayList> boxes = stored();
		// Deleting row 1 removes box1, so box2 moves up to index 1. Five boxes are below the
		// limit, so the add button shows again, but it stays disabled until edit mode is left.
		assertEquals(5, boxes.size());
		assertEquals("box2", boxes.get(1).getTitle());
		assertEquals(View.VISIBLE, addButton.getVisibility());
		assertFalse(addButton.isEnabled());
		box.findViewById(R.id.editBtn).performClick();
		assertTrue(addButton.isEnabled());
	}

	@Test
	public void inEditModeTappingABoxEditsItsTitleAndColours() {
		// The box is saved before the activity starts, so it appears as row 0.
		PlayListManager manager = new PlayListManager(RuntimeEnvironment.getApplication(), 1);
		PlayList old = manager.createPlayList();
		old.setTitle("old");
		manager.addPlayList(old);
		MedicineBoxActivity box = Robolectric.buildActivity(MedicineBoxActivity.class).setup().get();
		box.findViewById(R.id.editBtn).performClick();
		ListView list = box.findViewById(R.id.listView);
		list.getChildAt(0).findViewById(R.id.plLabelImage).performClick();
		// In edit mode, tapping a box opens the edit view instead of starting its playlist.
		assertNull(shadowOf(box).getNextStartedActivity());

		EditText title = box.findViewById(R.id.titleEditText);
		assertEquals("old", title.getText().toString());
		title.setText("new");
		// labelColor2 is saved as LABEL_COLOR_YELLOW and suppleGold as SUPPLE_COLOR_GOLD, as the
		// assertions below require.
		box.findViewById(R.id.labelColor2).performClick();
		box.findViewById(R.id.suppleGold).performClick();
		// onEditOK is called directly, with null as its view argument.
		box.onEditOK(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PlayList edited = stored().get(0);
		assertEquals("new", edited.getTitle());
		assertEquals(PlayListManager.LABEL_COLOR_YELLOW, edited.getLabelColor());
		assertEquals(PlayListManager.SUPPLE_COLOR_GOLD, edited.getSuppleColor());
		assertEquals("new", text(list.getChildAt(0), R.id.plTitleText));
	}

	/** The "+" button, a title typed in the edit view, then its OK button. */
	private static void add(MedicineBoxActivity box, String title) {
		box.findViewById(R.id.addBtn).performClick();
		((EditText) box.findViewById(R.id.titleEditText)).setText(title);
		box.onEditOK(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static ArrayList<PlayList> stored() {
		// A new manager for id 1 is made on each call, so the list reflects what was saved.
		return new PlayListManager(RuntimeEnvironment.getApplication(), 1).getPlayListArray();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
