/*
 * Drives the app through Robolectric against stub servers started via Host, opening Riverside
 * Fitness from the splash and main screens and checking its channel grid, saved images, Wi-Fi and
 * retry views, and rotating ads. openRiverside, channels and names are static because PlayerTest
 * reuses them to reach and read the same grid. Each test calls Host.phone() before starting its
 * stubs, and tearDown stops them all. Timers are driven by advancing the main looper by hand.
 */
package tv.signet.eyesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.signet.eyesync.business.EyeSyncBO;
import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.util.imagecache.FileCache;

/**
 * A network's screen: its channels from the venue's box or controller, the Wi-Fi prompt and the
 * "no channel" view, and the advertisements.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkScreenTest {

	@After
	public void tearDown() throws Exception {
		Host.stopAll();
	}

	static NetworkActivity openRiverside() throws Exception {
		// Goes from splash to main through Host.next, then taps the Riverside Fitness row; the
		// screen returned is the activity that tap starts.
		final MainActivity main = Host.next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);
		Host.row((ListView) main.findViewById(R.id.networkListContent), "Riverside Fitness").performClick();
		return Host.next(main, NetworkActivity.class);
	}

	/**
	 * The channel cells of the network's grid.
	 */
	static List<View> channels(NetworkActivity network) {
		final ListView list = (ListView) network.findViewById(R.id.channelListView);
		// Position 1 of the channel list's adapter holds the grid of cells.
		final GridView grid = (GridView) list.getAdapter().getView(1, null, list);
		final List<View> cells = new ArrayList<View>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A null convert view inflates a new cell on each call, so the cells show the state at
			// that moment; tests call channels again after a change instead of reusing old cells.
			cells.add(grid.getAdapter().getView(i, null, grid));
		}
		return cells;
	}

	static List<String> names(List<View> cells) {
		final List<String> names = new ArrayList<String>();
		for (View cell : cells) {
			names.add(Host.text(cell, R.id.channelTxt));
		}
		return names;
	}

	static void waitForImage(final ImageView image) throws Exception {
		Host.waitFor("an image", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only a BitmapDrawable ends the wait; no drawable, or one of another type, keeps
				// it polling.
				return image.getDrawable() instanceof BitmapDrawable;
			}
		}, 10000);
	}

	@Test
	public void networkShowsTheChannelsFoundOnItsWifiWithTheirImages() throws Exception {
		// Under names mode the grid lists News Two first, the reverse of controller mode below.
		Host.phone();
		Host.start("guide.py");
		Host.start("venue.py", "names");
		final NetworkActivity network = openRiverside();
		final List<View> cells = channels(network);
		assertEquals(Arrays.asList("News Two", "Sports One"), names(cells));
		assertNotNull(((ImageView) cells.get(0).findViewById(R.id.logoImg)).getDrawable());

		// Both images of each channel come in one stream and are saved whole.
		final EyesyncApplication app = (EyesyncApplication) network.getApplication();
		final FileCache cache = new FileCache(app);
		final List<String> saved = new ArrayList<String>();
		// Taking channels in order, then each channel's image names in order, gives the expected
		// ch2, ch2b, ch1, ch1b sequence.
		for (Channel channel : app.getNetworkList().get(0).getListChannel()) {
			for (String name : channel.getListImages()) {
				// A name with no slash is used whole, since lastIndexOf gives -1 and substring
				// then starts at 0.
				final String file = name.substring(name.lastIndexOf('/') + 1);
				assertArrayEquals(name, Files.readAllBytes(Paths.get("stubs/data/images", file)),
						Files.readAllBytes(cache.getFile(name).toPath()));
				saved.add(file);
			}
		}
		assertEquals(Arrays.asList("ch2.png", "ch2b.png", "ch1.png", "ch1b.png"), saved);
		// Read before the pull so the wait ends on the refresh the pull starts, not on one that
		// already finished.
		final long lastUpdate = app.getLastUpdate();
		Host.pull((ListView) network.findViewById(R.id.channelListView), 300);
		Host.waitForUpdateAfter(app, lastUpdate);
		assertEquals(Arrays.asList("News Two", "Sports One"), names(channels(network)));
	}

	@Test
	public void controllerChannelsAreListedAndPolledAtTheirInterval() throws Exception {
		Host.phone();
		Host.start("guide.py");
		Host.start("venue.py", "controller");
		final NetworkActivity network = openRiverside();
		final List<View> cells = channels(network);
		assertEquals(Arrays.asList("Sports One", "News Two"), names(cells));
		waitForImage((ImageView) cells.get(0).findViewById(R.id.logoImg));

		final EyesyncApplication app = (EyesyncApplication) network.getApplication();
		final long lastUpdate = app.getLastUpdate();
		// Advancing the main looper by 5000 ms lets the polling timer fire; the wait then confirms
		// a newer update.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		Host.waitForUpdateAfter(app, lastUpdate);
		assertEquals(Arrays.asList("Sports One", "News Two"), names(channels(network)));

		// An entry that does not parse is skipped and the others are kept.
		final HttpServer controller = Host.serve("127.0.0.1", 8081, 200, "{\"CH1\":{\"title\":\"Sports One\",\"networkName\":\"N1\","
				+ "\"multicastAddress\":\"239.255.1.1:5004\",\"unicastAddress\":\"127.0.0.1:6001\"},"
				+ "\"CH2\":{\"title\":\"News Two\",\"networkName\":\"N1\",\"multicastAddress\":\"239.255.1.2\"}}");
		try {
			final List<Channel> listed = new EyeSyncBO().getChannelsFromController(app, "http://127.0.0.1:8081/CH1");
			assertEquals(1, listed.size());
			assertEquals("Sports One", listed.get(0).getName());
		} finally {
			// Stopped in finally so port 8081 is freed even when an assertion fails.
			controller.stop(0);
		}
	}

	/** Off the venue's Wi-Fi a prompt shows; on it with no channels, the "no channel" view. */
	@Test
	public void wifiPromptThenNoChannelViewEachRetryUntilChannelsShow() throws Exception {
		Host.phone();
		Host.setWifi("OtherWifi");
		Host.start("guide.py");
		final NetworkActivity network = openRiverside();
		final EyesyncApplication app = (EyesyncApplication) network.getApplication();
		final View list = network.findViewById(R.id.channelListView);
		assertEquals("Wi-Fi name: RiversideFit", Host.text(network.getWindow().getDecorView(), R.id.ssidTxt));
		assertEquals(View.GONE, list.getVisibility());

		Host.setWifi(Host.SSID);
		retry(network, app);
		// On the right Wi-Fi but with no venue stub yet, the prompt has left the view tree and the
		// list is still hidden.
		assertNull(network.findViewById(R.id.ssidTxt));
		assertEquals(View.GONE, list.getVisibility());

		Host.start("venue.py", "names");
		retry(network, app);
		assertNull(network.findViewById(R.id.retryImg));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(Arrays.asList("News Two", "Sports One"), names(channels(network)));
	}

	private static void retry(NetworkActivity network, EyesyncApplication app) throws Exception {
		// Read before the tap so the wait ends only on the update this tap causes; findViewById
		// returns null once retryImg is gone, so this helper only works for retries before
		// channels show.
		final long lastUpdate = app.getLastUpdate();
		network.findViewById(R.id.retryImg).performClick();
		Host.waitForUpdateAfter(app, lastUpdate);
	}

	/** Each ad shows its two images in turn; a tap opens the ad that shows. */
	@Test
	public void adsRotateAndATapOpensTheAdsUrl() throws Exception {
		Host.phone();
		Host.start("guide.py");
		final NetworkActivity network = openRiverside();
		final ImageView ads = (ImageView) network.findViewById(R.id.adsImg);
		// assertAd tells images apart by their top-left pixel.
		assertAd(ads, 0xFFF9A825);
		ads.performClick();
		assertEquals("http://www.example.com/offers", shadowOf(network).getNextStartedActivity().getDataString());

		// Each 3000 ms step shows the next image: first the first ad's second image, then the
		// second ad's first image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertAd(ads, 0xFFFBC02D);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertAd(ads, 0xFF00897B);
		ads.performClick();
		final Intent open = shadowOf(network).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.example.com/drinks", open.getDataString());

		// A network without ads, such as the guide's Harbor Athletic Club, shows none.
		final List<Network> networks = ((EyesyncApplication) network.getApplication()).getNetworkList();
		// indexOf finds the guide's N4 entry from a Network with only its id set, so this relies
		// on Network.equals matching that id.
		final Network harbor = new Network();
		harbor.setId("N4");
		final NetworkActivity bare = Robolectric.buildActivity(NetworkActivity.class,
				new Intent().putExtra(NetworkActivity.EXTRA_NETWORK, networks.get(networks.indexOf(harbor)))).setup().get();
		// 6000 ms spans two rotation steps, enough time for an image to have shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertNull(((ImageView) bare.findViewById(R.id.adsImg)).getDrawable());
	}

	private static void assertAd(final ImageView ads, final int color) throws Exception {
		Host.waitFor("the ad " + Integer.toHexString(color), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (!(ads.getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
				final Bitmap bitmap = ((BitmapDrawable) ads.getDrawable()).getBitmap();
				// The pixel is compared as a full ARGB int, so alpha must match too.
				return bitmap.getPixel(0, 0) == color;
			}
		}, 10000);
	}
}
