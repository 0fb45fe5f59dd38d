/*
 * Tests the album screen under Robolectric. One test lists a character's voices, with unplayed
 * rows disabled, and plays a played voice on tap. Another has the segment buttons switch character
 * or open the medicine box. The last two add a voice to a medicine box on long press, creating a
 * box first when none exists and refusing a full one. Voices are marked played through Preference
 * before the screen is built. Boxes are read back from storage with a fresh PlayListManager.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.PlayList;
import jp.co.mitenex.voicesupplement.entity.PlayListManager;
import jp.co.mitenex.voicesupplement.entity.Voices.Voice;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
	@Test
	public void albumFromTheTabBarShowsTheCharactersVoicesAndPlaysAPlayedOneOnTap() {
		// Each media source is made one second long, so the play screen can finish playing.
		TestSupport.registerMedia();
		// Marking the voice played before the screen is built makes its row show the voice and
		// become tappable.
		new Preference(RuntimeEnvironment.getApplication()).play(Voice.Yuuki23);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tabAlbum).performClick();
		AlbumActivity album = TestSupport.follow(main, AlbumActivity.class);

		// The expected title is "Yuuki 1/N", where N counts the voices whose character id is 0.
		long yuukisVoices = Arrays.stream(Voice.values()).filter(voice -> voice.getCharaId() == 0).count();
		assertEquals("Yuuki 1/" + yuukisVoices, text(album, R.id.albumTitle));
		ListView list = album.findViewById(R.id.listView);
		// The list holds one row beyond the voices themselves.
		assertEquals(yuukisVoices + 1, list.getCount());
		assertEquals(album.getString(R.string.notPlayed), text(list.getChildAt(1), R.id.voiceText));
		assertEquals("Yuuki, voice 23", text(list.getChildAt(2), R.id.voiceText));
		// Unplayed rows are disabled in the adapter, so taps on them do nothing.
		assertFalse(list.getAdapter().isEnabled(1));
		assertTrue(list.getAdapter().isEnabled(2));

		list.performItemClick(list.getChildAt(2), 2, 2);
		PlayVoiceActivity play = TestSupport.follow(album, PlayVoiceActivity.class);
		// Ten seconds cover the one-second sound and whatever delay the screen then takes before
		// finishing itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Yuuki, voice 23", text(play, R.id.voiceText));
		assertTrue(play.isFinishing());
	}

	@Test
	public void segmentsSwitchTheCharacterOrOpenTheMedicineBox() {
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView list = album.findViewById(R.id.listView);
		// Soushirou has 0 played voices, since only Yuuki's were marked in other tests and
		// preferences start empty here.
		album.findViewById(R.id.seg_center).performClick();
		assertTrue(text(album, R.id.albumTitle).startsWith("Soushirou 0/"));
		// The list rows are rebuilt after the switch, so the looper must run before a row is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Soushirou", text(list.getChildAt(1), R.id.charaName));

		// Pressing the right segment twice starts the medicine box both times, and the album keeps
		// its character.
		for (int i = 0; i < 2; i++) {
			album.findViewById(R.id.seg_right).performClick();
			assertEquals(MedicineBoxActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(text(album, R.id.albumTitle).startsWith("Soushirou"));
		// The left segment returns to Yuuki, with 0 played in this test.
		album.findViewById(R.id.seg_left).performClick();
		assertTrue(text(album, R.id.albumTitle).startsWith("Yuuki 0/"));
	}

	@Test
	public void longPressWithoutABoxOffersToCreateOneAndThenAddsTheVoiceToIt() {
		new Preference(RuntimeEnvironment.getApplication()).play(Voice.Yuuki23);
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		longPress(album.findViewById(R.id.listView), 2);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(album.getString(R.string.medicine_box_not_exists), shadowOf(offer).getMessage());
		// The positive button opens the overlay for editing a new box instead of a dialog.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) album.findViewById(R.id.titleEditText)).setText("mine");
		// Called directly, as the OK button's click handler would be.
		album.onEditOK(null);
		// A second of idling lets the overlay switch from editing to adding the voice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View addVoice = album.findViewById(R.id.medicineBoxAddVoiceView);
		assertEquals(View.VISIBLE, addVoice.getVisibility());
		ListView boxes = album.findViewById(R.id.plListView);
		assertEquals("mine", text(boxes.getChildAt(0), R.id.plTitleText));
		// Tapping a box's label selects it as the target for the add.
		boxes.getChildAt(0).findViewById(R.id.plLabelImage).performClick();
		album.onAddOK(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, addVoice.getVisibility());
		// The voice's file name is stored in the first slot of box 0.
		assertEquals(Voice.Yuuki23.voiceFileName(), stored(0)[0]);
	}

	@Test
	public void longPressAddsTheVoiceToTheChosenBoxAndAFullBoxRaisesTheAlert() {
		new Preference(RuntimeEnvironment.getApplication()).play(Voice.Yuuki23);
		PlayListManager manager = new PlayListManager(RuntimeEnvironment.getApplication(), 1);
		for (int i = 0; i < 3; i++) {
			// Three empty boxes are stored under id 1, which is the same id that stored() reads
			// back.
			manager.addPlayList(manager.createPlayList());
		}
		// Box 1 is filled with the first ten voices, which reaches its capacity, shown as "10/10".
		manager.setVoices(1, new ArrayList<Voice>(Arrays.asList(Voice.values()).subList(0, 10)));
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		longPress(album.findViewById(R.id.listView), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView boxes = album.findViewById(R.id.plListView);
		assertEquals("10/10", text(boxes.getChildAt(1), R.id.plCountText));

		boxes.getChildAt(1).findViewById(R.id.plLabelImage).performClick();
		album.onAddOK(null);
		// The full-box alert appears at once, and the add overlay stays open for another choice.
		assertEquals(album.getString(R.string.dialogFullMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, album.findViewById(R.id.medicineBoxAddVoiceView).getVisibility());

		boxes.getChildAt(2).findViewById(R.id.plLabelImage).performClick();
		// Choosing box 2 clears box 1's selection, so only one box is selected at a time.
		assertFalse(boxes.getChildAt(1).findViewById(R.id.plLabelImage).isSelected());
		album.onAddOK(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, album.findViewById(R.id.medicineBoxAddVoiceView).getVisibility());
		assertEquals(Voice.Yuuki23.voiceFileName(), stored(2)[0]);
		// Box 0 was left empty, so its first slot reads null.
		assertEquals(null, stored(0)[0]);
		// Box 1 still holds its tenth voice at index 9, which shows the refused add changed
		// nothing.
		assertEquals(Voice.values()[9].voiceFileName(), stored(1)[9]);
	}

	/** What the list does on a long press of a row. */
	private static void longPress(ListView list, int position) {
		// The id passed is the position, as for a list whose rows have no stable ids.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	private static String[] stored(int box) {
		// A new manager rereads the boxes from storage, so the checks see what was saved, not what
		// the screen holds in memory.
		return new PlayListManager(RuntimeEnvironment.getApplication(), 1).getPlayListArray().get(box).getVoices();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
