/*
 * Tests how the app starts from the splash screen, where its network list comes from, and what it
 * restores in a fresh process. Each test sets up the phone through Host and starts only the
 * scripts it needs. The @After step stops them all, so no process carries over into the next test.
 */
package tv.signet.eyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tv.signet.eyesync.business.EyeSyncBO;
import tv.signet.eyesync.model.beans.Network;

/**
 * The start, where the network list comes from, and the state kept across restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		Host.stopAll();
	}

	/**
	 * Reduces networks to their location names, so two lists can be compared without Network
	 * equality.
	 */
	static List<String> names(List<Network> networks) {
		final List<String> names = new ArrayList<String>();
		for (Network network : networks) {
			names.add(network.getLocationName());
		}
		return names;
	}

	@Test
	public void startListsLocalNetworksFirstThenNearOnesByDistance() throws Exception {
		Host.phone();
		Host.start("guide.py");
		Host.start("venue.py", "names");
		final MainActivity main = Host.next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);

		// Each row reads name|channels|distance; the local networks come first with an empty
		// distance, then the rest by growing distance.
		assertEquals(Arrays.asList("Riverside Fitness|2|", "Capitol Sports Bar|1|", "Harbor Athletic Club|2|1.87 miles",
				"Westside Bowling|3|4.43 miles"), Host.rows((ListView) main.findViewById(R.id.networkListContent)));
	}

	@Test
	public void networkListComesFromTheGuideThenTheSavedFileThenTheBundledFile() throws Exception {
		Host.phone();
		final EyesyncApplication app = (EyesyncApplication) Host.app();
		// The guide process is kept so that this test can stop it on its own later.
		final Process guide = Host.start("guide.py");
		app.refreshNetworks();
		// A last update of -1 accepts any completed update, including the first one.
		Host.waitForUpdateAfter(app, -1);
		final List<String> fromGuide = names(app.getFullNetworkList());
		assertTrue(fromGuide.contains("Harbor Athletic Club"));
		assertEquals("http://api.channelguide.example/assets", app.getFullNetworkList().get(0).getImagePath());

		Host.stop(guide);
		// A server error and a sign-in page both get a response from the network, yet neither may
		// replace the saved list.
		assertSavedListKept(app, 503, "<html>Service Unavailable</html>");
		assertSavedListKept(app, 200, "<html>Sign in to the Wi-Fi</html>");
		app.refreshNetworks();
		// Waiting for an update newer than the current one makes sure this refresh has really
		// finished before the names are compared.
		Host.waitForUpdateAfter(app, app.getLastUpdate());
		assertEquals(fromGuide, names(app.getFullNetworkList()));

		// Without the saved file, and with the guide gone, the only list left is the bundled one,
		// whose names differ from the guide's.
		app.deleteFile("eyesync.json");
		app.refreshNetworks();
		Host.waitForUpdateAfter(app, app.getLastUpdate());
		assertEquals(Arrays.asList("Riverside Fitness", "Capitol Sports Bar", "Westside Bowling", "Lakeside Gym"),
				names(app.getFullNetworkList()));
	}

	/**
	 * Reads the list once before the server is up and again while it answers every request with
	 * the given status and page; the names must be unchanged.
	 */
	private static void assertSavedListKept(EyesyncApplication app, int status, String page) throws Exception {
		final List<String> saved = names(new EyeSyncBO().getNetworksList(app));
		final HttpServer server = Host.serve("127.0.0.2", 80, status, page);
		try {
			assertEquals(saved, names(new EyeSyncBO().getNetworksList(app)));
		} finally {
			// The server is stopped in the finally block so the port is free again for the second
			// call.
			server.stop(0);
		}
	}

	/** A new process restores the lists, the last update and the location, and fetches nothing. */
	@Test
	public void restartRestoresListsLastUpdateAndLocation() throws Exception {
		Host.phone();
		Host.start("guide.py");
		Host.start("venue.py", "names");
		final MainActivity main = Host.next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);
		final EyesyncApplication app = (EyesyncApplication) main.getApplication();
		Host.stopAll();
		final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The phone's only fix is now old and elsewhere, so the location can come from the state alone.
		final Location old = new Location(LocationManager.GPS_PROVIDER);
		// 600000 ms makes this fix ten minutes old, and its coordinates are left at their default.
		old.setTime(System.currentTimeMillis() - 600000);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, old);

		// A new instance that shares the old base context models a new process that reads the same
		// saved files.
		final EyesyncApplication restarted = new EyesyncApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
				ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.onCreate();
		// No location exists before the refresh, so the one checked afterwards can only come from
		// the restored state.
		assertNull(restarted.getLocation());
		restarted.refreshNetworks();
		Host.waitForState(restarted, EyesyncApplication.STATE_DONE);

		assertEquals(app.getLastUpdate(), restarted.getLastUpdate());
		assertEquals(names(app.getNetworkList()), names(restarted.getNetworkList()));
		assertEquals(names(app.getFullNetworkList()), names(restarted.getFullNetworkList()));
		// The first restored network keeps its two channels, so channel lists are restored too,
		// not just names.
		assertEquals(2, restarted.getNetworkList().get(0).getListChannel().size());
		// The coordinates are compared to within 1e-4 degrees.
		assertEquals(Host.LATITUDE, restarted.getLocation().getLatitude(), 1e-4);
		assertEquals(Host.LONGITUDE, restarted.getLocation().getLongitude(), 1e-4);
	}

	/** Back on the splash screen cancels the refresh, and a new start still gets through. */
	@Test
	public void backOnSplashCancelsTheRefreshAndStartingAgainWorks() throws Exception {
		Host.phone();
		final EyesyncApplication app = (EyesyncApplication) Host.app();
		final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Waiting for this state makes the back press land while the refresh is still running.
		Host.waitForState(app, EyesyncApplication.STATE_REFRESHING_CHANNELS);
		splash.onBackPressed();
		assertEquals(EyesyncApplication.STATE_NOT_STARTED, app.getState());
		assertTrue(splash.isFinishing());
		Host.stopAll();
		// No activity was started after the cancel, so the cancelled refresh never reached the
		// main screen.
		assertFalse(shadowOf(splash).getNextStartedActivity() != null);

		// This second start runs after every script was stopped. Its rows show a distance on every
		// row and leave out Harbor Athletic Club.
		final MainActivity main = Host.next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);
		final List<String> rows = Arrays.asList("Riverside Fitness|2|0.04 miles", "Capitol Sports Bar|1|0.39 miles",
				"Westside Bowling|3|4.43 miles");
		assertEquals(rows, Host.rows((ListView) main.findViewById(R.id.networkListContent)));

		// Back on the main screen cancels too; the list shown again comes from the saved state, once.
		main.onBackPressed();
		final MainActivity again = Robolectric.setupActivity(MainActivity.class);
		Host.waitForState(app, EyesyncApplication.STATE_DONE);
		// Runs the work posted to the main looper, so the list is filled in before its rows are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows, Host.rows((ListView) again.findViewById(R.id.networkListContent)));
	}
}
