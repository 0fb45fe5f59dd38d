/*
 * Checks volume 2's screens. Before each test, volume 2 is set as the chosen package in
 * Preference. The first test installs volume 2 and walks from series select through the main
 * screen to the store. The second marks one of Haru's voices played and walks from the album
 * through the medicine box to a play list, creating a box on the way. Each next screen is built
 * from the intent its predecessor started. Art is checked by the drawable resource each background
 * was created from.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Characters.Character;
import jp.co.mitenex.voicesupplement.entity.PlayListManager.LabelColor;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Packages;

/** Volume 2 (an even volume) opens its screens with the v2_ layouts and shows its own characters and voices. */
@RunWith(RobolectricTestRunner.class)
public class EvenVolumeScreensTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private Preference pref;

	@Before
	public void volume2IsChosen() {
		TestSupport.registerMedia();
		pref = new Preference(app);
		// The package id must be set before any activity is built, because screens choose their
		// layouts and art when they are created.
		pref.setPackageId(2);
	}

	@Test
	public void characterSelectOpensFromTheSoundCheckAndLeadsToTheStore() throws Exception {
		// Installing marks volume 2 downloaded, so choosing its cover leads on to the main screen.
		installVolume2();
		Activity series = Robolectric.buildActivity(SeriesSelectActivity.class).setup().get();
		ViewGroup frame = series.findViewById(R.id.FrameLayout1);
		((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(2).performClick(); // right arrow
		// One second lets the series pager settle on the next page before the cover is tapped.
		idle(1);
		((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(1)).findViewById(1).performClick(); // volume 2's cover
		// Three seconds let the screen play out until the skip button can be pressed.
		idle(3);
		series.findViewById(R.id.skipBtn).performClick();

		Activity main = next(series);
		assertEquals(View.VISIBLE, main.findViewById(R.id.bg).getVisibility());
		// The character select buttons carry their Character as a tag, so the volume's characters
		// can be checked without reading art.
		assertEquals(Character.Haru, main.findViewById(R.id.charaSelect1).getTag());
		assertEquals(Character.Kaede, main.findViewById(R.id.charaSelect2).getTag());
		assertEquals(R.drawable.v2_tab_chara, artOf(main.findViewById(R.id.tabChara)));

		main.findViewById(R.id.tabStore).performClick();
		Activity store = next(main);
		ListView list = store.findViewById(R.id.listView);
		assertEquals(R.drawable.v2bg2, artOf((View) list.getParent()));
		// The store disables the button of the volume in use and leaves the other one enabled.
		assertFalse(store.findViewById(R.id.vol2).isEnabled());
		assertTrue(store.findViewById(R.id.vol1).isEnabled());
		assertEquals("Pink supplement of Haru: 5 voices.", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void albumMedicineBoxAndPlayListShowHarusVoices() throws Exception {
		int voiceCount = 0;
		// The total is summed over all of Haru's supplements, because the album title counts every
		// voice she has.
		for (Supplement supplement : Character.Haru.getSupplements()) voiceCount += supplement.getVoices(Character.Haru).size();
		pref.play(Character.Haru.getSupplements().get(0).getVoices(Character.Haru).get(0));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tabAlbum).performClick();

		AlbumActivity album = next(main);
		// The title format takes the name, the played count of 1 and the total.
		assertEquals(String.format(album.getString(R.string.albumTitleFmt), "Haru", 1, voiceCount), text(album, R.id.albumTitle));
		// The center segment is labelled with the volume's other character.
		assertEquals("Kaede", text(album, R.id.seg_center));
		ListView voices = album.findViewById(R.id.listView);
		assertEquals("Haru, voice 1", text(voices.getChildAt(1), R.id.voiceText));
		assertEquals("Not played yet", text(voices.getChildAt(2), R.id.voiceText));

		// Touch and hold the played voice: no medicine box yet, so one is made in the edit overlay, then the voice goes in.
		voices.getOnItemLongClickListener().onItemLongClick(voices, voices.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		// Label colour buttons carry their LabelColor as a tag; the first is blue and the second
		// shows the green label art.
		assertEquals(LabelColor.Blue, album.findViewById(R.id.labelColor1).getTag());
		assertEquals(R.drawable.label_green, artOf(album.findViewById(R.id.labelColor2)));
		((EditText) album.findViewById(R.id.titleEditText)).setText("Mine");
		album.onEditOK(null);
		idle(1);
		assertEquals(View.VISIBLE, album.findViewById(R.id.medicineBoxAddVoiceView).getVisibility());
		ListView boxes = album.findViewById(R.id.plListView);
		boxes.getChildAt(0).findViewById(R.id.plLabelImage).performClick();
		album.onAddOK(null);
		// The right segment leaves the album for the medicine box, which the next screen then
		// shows.
		album.findViewById(R.id.seg_right).performClick();

		Activity medicineBox = next(album);
		View row = ((ListView) medicineBox.findViewById(R.id.listView)).getChildAt(0);
		assertEquals("Mine", text(row, R.id.plTitleText));
		// One voice stored out of a capacity of ten.
		assertEquals("1/10", text(row, R.id.plCountText));
		assertEquals(R.drawable.v2bg3, artOf((View) medicineBox.findViewById(R.id.listView).getParent()));
		// Tapping a box's label opens that box's play list.
		row.findViewById(R.id.plLabelImage).performClick();

		Activity playList = next(medicineBox);
		assertEquals(String.format(playList.getString(R.string.playListTitleFmt), "Mine", 1, 10), text(playList, R.id.plTitle));
		assertEquals("Haru, voice 1", text(((ListView) playList.findViewById(R.id.listView)).getChildAt(0), R.id.voiceText));
		playList.findViewById(R.id.autoPlayBtn).performClick();
		idle(1);
		View autoPlay = playList.findViewById(R.id.autoPlaySelectView);
		assertEquals(View.VISIBLE, autoPlay.getVisibility());
		// The auto-play overlay's first child carries volume 2's popup art.
		assertEquals(R.drawable.popup_vol2, artOf(((ViewGroup) autoPlay).getChildAt(0)));
	}

	/** Puts volume 2's package in place as a finished download leaves it. */
	private void installVolume2() throws Exception {
		// Maps each part's name to its bytes; volume 2's parts are named vol2_0, vol2_1 and so on.
		Map<String, byte[]> parts = Packages.buildAllParts();
		File zip = new File(Common.getAppPath(app) + "vol2.zip");
		zip.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(zip)) {
			// Writing the parts in index order, stopping at the first missing index, joins them
			// back into one zip.
			for (int c = 0; parts.containsKey("vol2_" + c); c++) out.write(parts.get("vol2_" + c));
		}
		// Unzipping into the app path and then deleting the zip leaves the files where a finished
		// download puts them.
		Common.unzip(zip.getPath(), Common.getAppPath(app));
		zip.delete();
		pref.download(2);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from) throws Exception {
		// Idling first lets a start that was posted to the main looper happen before the intent is
		// read.
		idle(1);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		// The unchecked cast means the caller's type must match the started class, or a
		// ClassCastException is thrown at the call site.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	private static int artOf(View view) {
		// The shadow records which resource id the background drawable was inflated from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
