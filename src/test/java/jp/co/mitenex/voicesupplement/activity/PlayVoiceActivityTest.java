/*
 * Tests the voice playback screen in two modes. In intake mode, the stored character and
 * supplement pick a random voice each time the intake button is tapped. In list mode, a "VOICES"
 * extra is played through in order and the screen then finishes. Each voice is played from an mp3
 * in the app folder that is made from its .dat archive, taken from the assets or from a downloaded
 * volume folder, and the mp3 is deleted when the voice ends. setUp registers media and collects
 * the shadow of every MediaPlayer created. The idle times used assume one-second voices.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.Characters.Face;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Voices.Voice;

@RunWith(RobolectricTestRunner.class)
public class PlayVoiceActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Preference pref = new Preference(app);
	/**
	 * The create listener fills this list in creation order, so the last element belongs to the
	 * player of the latest voice.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		TestSupport.registerMedia();
		// The listener is set before any activity is built, so no player is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** As BaseActivity.playVoiceScene starts it, with or without a list. */
	private PlayVoiceActivity start(ArrayList<Voice> voices) {
		Intent intent = new Intent(app, PlayVoiceActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (voices != null) {
			intent.putExtra("VOICES", voices);
		}
		return Robolectric.buildActivity(PlayVoiceActivity.class, intent).setup().get();
	}

	/** The supplement select screen has stored the character and supplement. */
	private PlayVoiceActivity startIntake(int charaId, int suppleId) {
		pref.setCharaId(charaId);
		pref.setSuppleId(suppleId);
		return start(null);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private File mp3(Voice voice) {
		return new File(Common.getAppPath(app) + voice.voiceFileName() + ".mp3");
	}

	/** Checks that the voice plays from its extracted mp3 with its face shown and is marked played. */
	private void assertPlaying(PlayVoiceActivity activity, Voice voice) {
		// activity.voice must be the very voice passed in, checked by identity.
		assertSame(voice, activity.voice);
		assertTrue(mp3(voice).isFile());
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(mp3(voice).getPath()), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		ImageView face = activity.findViewById(R.id.faceImage);
		// The face shown must be the character's face resource for the voice's face value.
		assertEquals(Characters.getCharacter(voice.getCharaId()).getFaceResrcId(voice.getFace()),
				shadowOf(face.getDrawable()).getCreatedFromResId());
		assertTrue(new Preference(app).hasPlayed(voice));
	}

	private static int shownVisibility(PlayVoiceActivity activity) {
		return ((View)activity.findViewById(R.id.voiceText).getParent()).getVisibility();
	}

	@Test
	public void intakePlaysARandomVoiceOfTheSupplementFromTheAssetsWithItsTextAndRemovesTheMp3After() {
		PlayVoiceActivity activity = startIntake(0, Supplements.SUPPLE_ID_Y_MAGENTA);
		View intake = activity.findViewById(R.id.intakeBtn);
		intake.performClick();

		Voice voice = activity.voice;
		assertTrue(Voices.getVoices(Supplements.SUPPLE_ID_Y_MAGENTA, 0).contains(voice));
		assertPlaying(activity, voice);
		// No .dat file is left in the app folder; only the mp3 is there.
		assertFalse(new File(Common.getAppPath(app) + voice.voiceFileName() + ".dat").exists());
		assertEquals("Yuuki, voice " + voice.getNo(), ((TextView)activity.findViewById(R.id.voiceText)).getText().toString());
		assertEquals(View.VISIBLE, shownVisibility(activity));
		assertEquals(View.INVISIBLE, intake.getVisibility());

		// After 1.1 s the voice has ended: its mp3 is gone and the text panel is hidden. After 1.5
		// s more, the intake button is back and the face has returned to face_normal_0.
		idle(1100);
		assertFalse(mp3(voice).exists());
		assertEquals(View.INVISIBLE, shownVisibility(activity));
		idle(1500);
		assertEquals(View.VISIBLE, intake.getVisibility());
		ImageView face = activity.findViewById(R.id.faceImage);
		assertEquals(R.drawable.face_normal_0, shadowOf(face.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void intakeNeverPlaysTheLastVoiceAgainWhileTheSupplementHasOthers() {
		PlayVoiceActivity activity = startIntake(1, Supplements.SUPPLE_ID_S_WHITE);
		Voice last = null;
		// Forty taps, each followed by 2.6 s (the 1.1 s voice end plus the 1.5 s before intake
		// returns), and no voice may be the same as the one just before.
		for (int i = 0; i < 40; i++) {
			activity.findViewById(R.id.intakeBtn).performClick();
			assertNotSame(last, activity.voice);
			last = activity.voice;
			idle(2600);
		}
	}

	@Test
	public void onADownloadedVolumeBaseAndSubPackageVoicesAreUnzippedFromTheVolumeFolder() throws Exception {
		List<String> files = new ArrayList<String>();
		// Gathers the .dat names for both supplements of character 2, so volume 2 holds every
		// voice either supplement can pick.
		for (Voice voice : Voices.getVoices(Supplements.SUPPLE_ID_H_BLACK, 2)) {
			files.add(voice.voiceFileName() + ".dat");
		}
		for (Voice voice : Voices.getVoices(Supplements.SUPPLE_ID_H_PINK, 2)) {
			files.add(voice.voiceFileName() + ".dat");
		}
		TestSupport.downloadVolume(2, files.toArray(new String[0]));
		pref.setPackageId(2);

		for (int suppleId : new int[] { Supplements.SUPPLE_ID_H_BLACK, Supplements.SUPPLE_ID_H_PINK }) {
			PlayVoiceActivity activity = startIntake(2, suppleId);
			activity.findViewById(R.id.intakeBtn).performClick();
			Voice voice = activity.voice;
			assertEquals(suppleId, voice.getSuppleId());
			assertPlaying(activity, voice);
			// The archive stays in the volume folder; only the extracted mp3 in the app folder is
			// removed.
			assertTrue(new File(Common.getVolPath(app, 2) + voice.voiceFileName() + ".dat").isFile());
			idle(1100);
			assertFalse(mp3(voice).exists());
		}
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void inTheJapaneseLocaleNoTextIsShown() {
		PlayVoiceActivity activity = startIntake(0, Supplements.SUPPLE_ID_Y_BLACK);
		activity.findViewById(R.id.intakeBtn).performClick();
		assertPlaying(activity, activity.voice);
		assertEquals(View.INVISIBLE, shownVisibility(activity));
		assertEquals("", ((TextView)activity.findViewById(R.id.voiceText)).getText().toString());
	}

	@Test
	public void aListPassedInPlaysThroughInOrderAndThenCloses() {
		List<Voice> voices = Arrays.asList(Voice.Soushirou9, Voice.Yuuki27, Voice.Yuuki1);
		PlayVoiceActivity activity = start(new ArrayList<Voice>(voices));
		// With a list passed in, the intake button is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.intakeBtn).getVisibility());

		// The first voice plays 2050 ms after start, and each later one 2500 ms after the one
		// before it.
		idle(2050);
		for (Voice voice : voices) {
			assertPlaying(activity, voice);
			assertFalse(activity.isFinishing());
			idle(2500);
		}
		// After the third voice the screen is finishing, and every player it made has reached END.
		assertTrue(activity.isFinishing());
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void aVoiceWhoseArchiveIsMissingIsPassedOverAndTheListGoesOn() {
		// Haru1 has no archive, so no player is made for it; 1.5 s later Yuuki1 plays, and the
		// screen finishes after it.
		PlayVoiceActivity activity = start(new ArrayList<Voice>(Arrays.asList(Voice.Haru1, Voice.Yuuki1)));
		idle(2050);
		assertTrue(players.isEmpty());
		idle(1500);
		assertPlaying(activity, Voice.Yuuki1);
		idle(2500);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aListLeftBeforeItStartsPlaysNothingAfterwards() {
		Intent intent = new Intent(app, PlayVoiceActivity.class).putExtra("VOICES", new ArrayList<Voice>(Arrays.asList(Voice.Yuuki1)));
		// The activity is paused, stopped and destroyed before its first voice is due, so 5 s
		// later no player exists and Yuuki1 is not marked played.
		Robolectric.buildActivity(PlayVoiceActivity.class, intent).setup().pause().stop().destroy();
		idle(5000);
		assertTrue(players.isEmpty());
		assertFalse(pref.hasPlayed(Voice.Yuuki1));
	}
}
