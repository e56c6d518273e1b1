/*
 * Runs the whole app once under Robolectric with native graphics, so views really draw. It starts
 * the guide, place-finder and venue scripts through Host, then follows the splash screen until the
 * main screen opens. It prints the list rows, waits until every visible row has its logo, and
 * draws the window into a PNG under target. Everything started is stopped in the finally block,
 * even when a step throws or an assertion fails.
 */
package tv.signet.eyesync;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-ins, then the app from its launcher screen with the phone on a
 * venue's Wi-Fi near it; prints the main screen's rows and saves its picture. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			// Must come before the scripts and the splash screen, because both depend on the phone
			// set up here.
			Host.phone();
			Host.start("guide.py");
			Host.start("placefinder.py");
			Host.start("venue.py", "names");
			// Host.next hands back the MainActivity that the splash screen goes on to.
			final MainActivity main = Host.next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);
			final ListView list = (ListView) main.findViewById(R.id.networkListContent);
			final List<String> rows = Host.rows(list);
			System.out.println("Main screen (name | channels | distance):");
			for (String row : rows) {
				System.out.println("  " + row);
			}
			// An empty list would make the saved picture meaningless, so the run fails here
			// instead.
			assertFalse(rows.isEmpty());
			Host.waitFor("the logos", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Only rows that currently have views are checked, so rows scrolled off screen
					// never hold this up.
					for (int i = 0; i < list.getChildCount(); i++) {
						final View logo = list.getChildAt(i).findViewById(R.id.logoImg);
						// A row without a logo view does not count as waiting; only an ImageView
						// still lacking a drawable does.
						if (logo != null && ((ImageView) logo).getDrawable() == null) {
							return false;
						}
					}
					return true;
				}
			}, 10000);
			final View screen = main.getWindow().getDecorView();

			// The decor view must already be laid out, since Bitmap.createBitmap throws on a zero
			// width or height.
			final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			final File file = new File("target/main-screen.png");
			final FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Saved " + file.getAbsolutePath());
		} finally {
			Host.stopAll();
		}
	}
}
