package jp.co.mitenex.voicesupplement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.URI;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;

import server.ContentServer;

/** What the host (Robolectric) and the tests share: the content server, waiting, media sources. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Starts the content server stand-in on the port that the build points the app at (voicesupplement.server). */
	public static ContentServer startServer() throws IOException {
		// This is set before the server starts, so every image fetch through URL.getContent
		// already gets a stream.
		streamImageContent();
		// The property must hold a URI with an explicit port, because getPort returns -1 when
		// there is none.
		return ContentServer.start(URI.create(System.getProperty("voicesupplement.server")).getPort());
	}

	/**
	 * As on a device, URL.getContent() gives an image's body as a stream (the JDK would decode it into
	 * an ImageProducer). The factory can be set once per JVM; a later call finds it set.
	 */
	private static void streamImageContent() {
		try {
			// Returning null for non-image types leaves those types to the JDK's usual handlers.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	/** Runs the main looper, letting background work go on, until the condition holds; fails after 20 s. */
	public static void idleUntil(BooleanSupplier condition) {
		// The limit is wall-clock time, not looper time. A condition already true returns at once,
		// without idling.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep lets background threads, such as AsyncTasks and the server, make
				// progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the main looper until a dialog other than the given one (null: any) asks the user something,
	 * passing over progress dialogs, and returns it.
	 */
	public static AlertDialog awaitDialog(AlertDialog previous) {
		idleUntil(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is a subclass of AlertDialog, so it has to be excluded by type.
			return latest != null && latest != previous && !(latest instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** As on a device, every sound the app opens can be played: each data source is one second long. */
	public static void registerMedia() {
		// MediaInfo(1000, 0) means a duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Leaves a volume as a download does: its folder (Common.getVolPath) holds the files, each ".dat" a zip
	 * of the same-named mp3, and Preference marks the volume downloaded.
	 */
	public static void downloadVolume(int volId, String... files) throws IOException {
		File folder = new File(Common.getVolPath(RuntimeEnvironment.getApplication(), volId));
		folder.mkdirs();
		for (String name : files) {
			try (OutputStream out = new FileOutputStream(new File(folder, name))) {
				if (!name.endsWith(".dat")) {
					// A non-.dat file gets a single byte, because only its presence matters here.
					out.write(1);
					continue;
				}
				ZipOutputStream zip = new ZipOutputStream(out);
				// For example, "a.dat" holds the entry "a.mp3". replace changes every ".dat" in
				// the name, not just the ending.
				zip.putNextEntry(new ZipEntry(name.replace(".dat", ".mp3")));
				zip.write(1);
				// finish() writes the zip's central directory without closing out, which
				// try-with-resources closes.
				zip.finish();
			}
		}
		// The volume is marked downloaded only after its files exist.
		new Preference(RuntimeEnvironment.getApplication()).download(volId);
	}

	/** Opens the screen that the given one has just started, from the intent it started it with. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns. A second call for the same start
		// finds nothing.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
