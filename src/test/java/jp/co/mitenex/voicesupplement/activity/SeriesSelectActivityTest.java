/*
 * Robolectric tests of the series select screen, each run against a local content server that is
 * started before and stopped after every test. The tests cover three things: unread notices are
 * joined into one dialog and marked read when it is closed, the feedback button offers six topics
 * and turns the chosen one into a mail intent, and the media players created while the screen runs
 * are all released once it finishes and is destroyed.
 */
package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SeriesSelectActivityTest {
	/**
	 * A fresh server is started for each test and stopped in stopServer, so no test sees another's
	 * served state.
	 */
	private ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theUnreadNoticesAreShownAndClosingMarksThemRead() {
		// The null third argument carries no extra payload. The dialog joins both texts in posting
		// order with a blank line between them, as the assertion below expects.
		KonectNotificationsAPI.postMessage("n1", "first", null);
		KonectNotificationsAPI.postMessage("n2", "second", null);
		Robolectric.buildActivity(SeriesSelectActivity.class).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("first\n\nsecond", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the button's click run before the read state
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(KonectNotificationsAPI.getUnreadMessages().isEmpty());

		Robolectric.buildActivity(SeriesSelectActivity.class).setup();
		// A second launch shows no new dialog, since the latest dialog is still the first one;
		// nothing is left unread.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void feedbackOffersTheSixTopicsAndMailsTheChosenOne() {
		SeriesSelectActivity activity = Robolectric.buildActivity(SeriesSelectActivity.class).setup().get();
		button(activity.getWindow().getDecorView(), "Send feedback").performClick();

		ShadowAlertDialog topics = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(6, topics.getItems().length);
		// Index 2 is the third topic, which the subject below shows as a bug report.
		topics.clickOnItem(2);

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@developer.example", mail.getDataString());
		assertArrayEquals(new String[] { "support@partner.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Voice Supplement: Bug Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The (?s) flag lets .+ cross line breaks. The body starts with three empty lines for the
		// user's text, then device details as two values joined by a comma, the OS, and the app
		// name with its version.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)\n\n\nDevice:\n.+, .+\n\nAndroid OS:\n.+\n\nApp:\nVoice Supplement 1.0"));
	}

	@Test
	public void theTitleCallAndSoundCheckPlayersAreReleasedOnceTheCheckEndsAndTheScreenCloses() {
		TestSupport.registerMedia();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every MediaPlayer the activity creates, so their final states can
		// be checked after destroy.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<SeriesSelectActivity> controller = Robolectric.buildActivity(SeriesSelectActivity.class).setup();
		SeriesSelectActivity select = controller.get();
		VolumeDownloadTest.tapCover(select, 1);
		// 1200 ms of looper time lets the work delayed after the cover tap run before the sound
		// check is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		select.findViewById(R.id.soundCheckBtn).performClick();
		// Two seconds let the sound check end; the screen then finishes itself, as isFinishing
		// shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(select.isFinishing());
		controller.pause().stop().destroy();
		// Exactly two players are expected, one for the title call and one for the sound check,
		// and each must have reached END.
		assertEquals(2, players.size());
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	/**
	 * Returns the first view whose text matches. It throws if nothing matches, and fails the cast
	 * if that view is not a Button.
	 */
	private static Button button(View view, String text) {
		ArrayList<View> found = new ArrayList<View>();
		view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}
}
