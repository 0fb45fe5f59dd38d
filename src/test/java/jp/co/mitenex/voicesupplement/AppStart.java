/*
 * Runs under Robolectric with native graphics, so the final screen can really be drawn into a
 * bitmap. The qualifiers fix the screen's size and density, and so the PNG's size: 360dp at
 * xhdpi's factor of 2 is 720 pixels wide.
 */
package jp.co.mitenex.voicesupplement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.ContentServer;

/**
 * The start command (see README): plays the device's launcher. It starts the content server stand-in,
 * launches the manifest's MAIN/LAUNCHER activity as a launcher does, lets the splash run, follows the
 * started activity to the series select screen, prints its visible views and draws it to a PNG.
 * Not a test: surefire runs it only in the "start" profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		ContentServer server = TestSupport.startServer();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Resolving the launcher intent finds the activity the manifest declares as
			// MAIN/LAUNCHER.
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
			// Setting the class name makes the intent explicit, which build() needs to load the
			// class.
			Activity activity = build(launch.setClassName(info.activityInfo.packageName, info.activityInfo.name));
			// At most ten hops are taken; if the series select screen is not reached by then, the
			// screen reached so far is printed and drawn.
			for (int i = 0; i < 10 && !activity.getClass().getSimpleName().equals("SeriesSelectActivity"); i++) {
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next == null) {
					// Nothing started yet: the clock advances and the thread sleeps briefly, so
					// timed work and background replies can lead to a start.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
					Thread.sleep(100);
					continue;
				}
				activity = build(next);
			}
			System.out.println("Screen: " + activity.getClass().getName());
			View root = activity.getWindow().getDecorView();
			print(root, "");
			// The decor view has its size from the layout done during setup(); a zero size would
			// make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, which Maven sets to the project
			// folder.
			File png = new File("target/series_select.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Drawn to " + png.getAbsolutePath());
		} finally {
			// Stopping the server in finally frees its port even when navigation or drawing fails.
			server.stop();
		}
	}

	private static Activity build(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Twenty rounds of idling with 50 ms sleeps give background threads about a second to post
		// their results to the main looper.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return activity;
	}

	private static void print(View view, String indent) {
		// A hidden view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) return;
		String id = "-";
		if (view.getId() != View.NO_ID) {
			try {
				id = view.getResources().getResourceEntryName(view.getId());
			} catch (Resources.NotFoundException e) {
				id = String.valueOf(view.getId()); // set by code, e.g. a cover's entry number
			}
		}
		// Buttons extend TextView, so their labels are printed too.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Each level of depth adds two spaces of indent.
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
		}
	}
}
