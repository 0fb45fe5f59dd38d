/*
 * Tests the character select screen and the profile screen reached from it. Tapping a character
 * stores its id, plays its select voice and, once the voice ends, opens supplement select; the
 * profile's button does the same. Voices come from raw resources, unless a package id points at a
 * downloaded volume; then the player reads mp3 files from that volume's folder. setUp registers
 * media through TestSupport before each test, and playToEnd assumes voices one second long.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;

/** Character select (MainActivity) and the profile it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.registerMedia();
	}

	/** As BaseActivity.mainScene starts it. */
	private MainActivity startMain() {
		Intent intent = new Intent(app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Follows the profile button of the character select screen to the profile. */
	private ProfileActivity openProfile(MainActivity main, int button) {
		main.findViewById(button).performClick();
		// The first queued start must be the profile; any other screen fails here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static int pictureOf(ProfileActivity profile) {
		ImageView image = profile.findViewById(R.id.profileImage);
		// getCreatedFromResId gives the drawable resource the bitmap was made from, so the picture
		// is checked by resource id rather than by pixels.
		return shadowOf(((BitmapDrawable)image.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/** Lets the one-second voice end and returns the screen started then. */
	private static String playToEnd(Activity activity) {
		// Nothing may start before the voice ends. 1100 ms covers the one-second voice plus a
		// margin for its completion.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private DataSource volumeFile(int volId, String file) {
		// The player must report exactly this DataSource, built from the volume folder path joined
		// with the file name.
		return DataSource.toDataSource(Common.getVolPath(app, volId) + file);
	}

	@Test
	public void tappingACharacterStoresItPlaysItsSelectVoiceAndThenOpensSupplementSelect() {
		MainActivity main = startMain();
		// The second button stores character id 1 and plays character_select_1.
		main.findViewById(R.id.charaSelect2).performClick();

		assertEquals(1, new Preference(app).getCharaId());
		assertEquals(R.raw.character_select_1, shadowOf(main.player).getSourceResId());
		assertTrue(main.player.isPlaying());
		// The first character's button is disabled while the select voice plays.
		assertFalse(main.findViewById(R.id.charaSelect1).isEnabled());
		assertEquals(SuppleSelectActivity.class.getName(), playToEnd(main));
	}

	@Test
	public void profileShowsTheStoredCharacterAndItsButtonPlaysTheVoiceThenOpensSupplementSelect() {
		// profileSelect2 leads to the second character's profile, whose picture is
		// profile_sousiro.
		ProfileActivity profile = openProfile(startMain(), R.id.profileSelect2);
		assertEquals(R.drawable.profile_sousiro, pictureOf(profile));

		profile.findViewById(R.id.suppleBtn).performClick();
		assertFalse(profile.findViewById(R.id.suppleBtn).isEnabled());
		assertEquals(R.raw.character_select_1, shadowOf(profile.player).getSourceResId());
		assertEquals(SuppleSelectActivity.class.getName(), playToEnd(profile));
	}

	@Test
	public void onADownloadedVolumeTheSelectAndProfileVoicesComeFromTheVolumeFolder() throws Exception {
		// Volume 2 holds only these two files. There the second character plays
		// character_select_3.mp3 and the first plays character_select_2.mp3.
		TestSupport.downloadVolume(2, "character_select_2.mp3", "character_select_3.mp3");
		new Preference(app).setPackageId(2);

		MainActivity main = startMain();
		main.findViewById(R.id.charaSelect2).performClick();
		assertEquals(volumeFile(2, "character_select_3.mp3"), shadowOf(main.player).getDataSource());
		assertEquals(SuppleSelectActivity.class.getName(), playToEnd(main));

		// A fresh MainActivity is started, because the first one has already moved on to
		// supplement select.
		ProfileActivity profile = openProfile(startMain(), R.id.profileSelect1);
		assertEquals(R.drawable.profile_haru, pictureOf(profile));
		profile.findViewById(R.id.suppleBtn).performClick();
		assertEquals(volumeFile(2, "character_select_2.mp3"), shadowOf(profile.player).getDataSource());
		assertEquals(SuppleSelectActivity.class.getName(), playToEnd(profile));
	}
}
