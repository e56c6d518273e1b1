/*
 * Prepares a Robolectric phone for the app's tests and runs Python scripts from stubs/ as child
 * processes that the app talks to. phone sets up the Wi-Fi, the location, the permissions and the
 * service binding. start launches a script and blocks until it reports ready. stopAll ends every
 * script, once background AsyncTasks have gone idle, and clears OUTPUT. The waitFor helpers
 * repeatedly idle the main looper in real time, because background threads post their results
 * there. next then creates whichever activity was started.
 */
package tv.signet.eyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import tv.signet.eyesync.player.EyeSyncPlayerService;

/**
 * The host's part: what a phone gives the app and Robolectric does not (Wi-Fi with an SSID, a
 * recent GPS fix, permissions, the player service bound to the activities, the running-services
 * list), the stand-ins of stubs/ as processes, and waiting on the main looper. Shared by the tests
 * and the start.
 */
public final class Host {
	/** The phone stands in Riverside Fitness (N1), on its Wi-Fi. */
	public static final String SSID = "RiversideFit";
	public static final double LATITUDE = 39.7995;
	public static final double LONGITUDE = -89.6445;
	/** What the stand-ins printed, a line each. */
	public static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Scripts from start that are still running. stop removes one, and stopAll stops whatever is
	 * left.
	 */
	private static final List<Process> PROCESSES = new ArrayList<Process>();

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets up the phone and returns the player service that the activities bind to.
	 */
	public static EyeSyncPlayerService phone() {
		final Application app = app();
		// Granted up front, so the app's runtime permission checks for location and phone state
		// pass.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		setWifi(SSID);
		final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LATITUDE);
		fix.setLongitude(LONGITUDE);
		// Stamped with the current time, so the last known GPS location is as fresh as a live fix.
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		// Robolectric binds nothing by itself. Mapping the service intent to this instance's
		// binder makes every activity's bindService reach the same service object that the test
		// gets back.
		final EyeSyncPlayerService service = Robolectric.setupService(EyeSyncPlayerService.class);
		final Intent intent = new Intent(app, EyeSyncPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, EyeSyncPlayerService.class), service.onBind(intent));
		return service;
	}

	/**
	 * Connects the phone to the Wi-Fi of that SSID, or disconnects it (null) and leaves it on mobile
	 * data.
	 */
	public static void setWifi(String ssid) {
		final ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi entry is always replaced. With a null SSID it is disconnected, and the active
		// network is left as it was.
		final NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (ssid != null) {
			// Only a connected Wi-Fi becomes the active network and gets its SSID in WifiManager's
			// connection info.
			shadowOf(connectivity).setActiveNetworkInfo(wifi);
			final WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(ssid);
			shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
	}

	/**
	 * The system's running-services list, from whether the player service is in the foreground.
	 */
	public static void updateRunningServices(EyeSyncPlayerService service) {
		final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), EyeSyncPlayerService.class);
		// Counts as foreground only while a foreground notification has been posted and
		// stopForeground has not been called since.
		info.foreground = shadowOf(service).getLastForegroundNotification() != null
				&& !shadowOf(service).isForegroundStopped();
		final List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		services.add(info);
		// Replaces any earlier list with this single entry, whether the service is in the
		// foreground or not.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	/**
	 * Starts a stand-in of stubs/ and waits until it is ready.
	 */
	public static Process start(String script, String... args) throws Exception {
		final List<String> command = new ArrayList<String>();
		command.add("python3");
		command.add("stubs/" + script);
		Collections.addAll(command, args);
		// Stderr is merged into stdout, so the reader thread sees every line and the child never
		// blocks on a second pipe that nobody reads.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		PROCESSES.add(process);
		// The one-element array is both the ready flag and the monitor that the reader thread
		// notifies.
		final int[] ready = {0};
		final Thread reader = new Thread() {
			@Override
			public void run() {
				try {
					final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println(line);
						OUTPUT.add(line);
						// A line containing ": ready" marks the script as ready. The reader then
						// keeps draining and recording lines for waitForOutput.
						if (line.contains(": ready")) {
							synchronized (ready) {
								ready[0] = 1;
								ready.notifyAll();
							}
						}
					}
				} catch (Exception e) {
					// the stand-in has stopped
				}
			}
		};
		// A daemon thread, so a reader blocked on a live child does not keep the JVM from exiting.
		reader.setDaemon(true);
		reader.start();
		synchronized (ready) {
			// The flag is checked under the lock before waiting, so a ready line printed before
			// this point is not missed. The wait gives up after 10 s.
			if (ready[0] == 0) {
				ready.wait(10000);
			}
			if (ready[0] == 0) {
				fail(script + " did not start");
			}
		}
		return process;
	}

	/**
	 * A server at that address that answers every request with that status and body.
	 */
	public static HttpServer serve(String host, int port, final int status, final String body) throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The length sent is the UTF-8 byte count rather than the character count, so
				// bodies with non-ASCII text are sent in full.
				final byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void stop(Process process) throws Exception {
		process.destroy();
		// Waits for the process to end before dropping it from PROCESSES.
		process.waitFor();
		PROCESSES.remove(process);
	}

	/**
	 * Stops the stand-ins once the app's background tasks have ended.
	 */
	public static void stopAll() throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for AsyncTask's pool to go idle, so no task is still running when its
		// script is stopped. The cast relies on THREAD_POOL_EXECUTOR being a ThreadPoolExecutor.
		while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		for (Process process : new ArrayList<Process>(PROCESSES)) {
			stop(process);
		}
		// Cleared so that one test's lines cannot satisfy the next test's waitForOutput.
		OUTPUT.clear();
	}

	public static void waitForState(final EyesyncApplication app, final int state) throws Exception {
		waitFor("state " + state, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getState() == state;
			}
		}, 40000);
	}

	/**
	 * Waits until a refresh after the given one has ended.
	 */
	public static void waitForUpdateAfter(final EyesyncApplication app, final long lastUpdate) throws Exception {
		waitFor("an update", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Needs both a new lastUpdate and the done state. Passing -1, as the tests do for
				// the first refresh, accepts any lastUpdate other than -1.
				return app.getLastUpdate() != lastUpdate && app.getState() == EyesyncApplication.STATE_DONE;
			}
		}, 40000);
	}

	/**
	 * Waits until a stand-in prints a line that ends so.
	 */
	public static void waitForOutput(final String end) throws Exception {
		waitFor(end, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (OUTPUT) {
					for (String line : OUTPUT) {
						// Matches any line recorded since the last stopAll, including lines
						// printed before this call.
						if (line.endsWith(end)) {
							return true;
						}
					}
				}
				return false;
			}
		}, 20000);
	}

	/**
	 * Pulls the list down from its top by the given height and lets go.
	 */
	public static void pull(ListView list, int height) {
		final long time = SystemClock.uptimeMillis();
		// All three events share x = 10. With height 300 the list sees a 300 px drag, which gives
		// RefreshableListView a 150 px pull that starts a refresh if it exceeds the header's
		// height.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 10, 10 + height, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 10, 10 + height, 0));
	}

	/**
	 * Runs the main looper until the condition holds, in real time, as the background tasks run.
	 */
	public static void waitFor(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// Each pass runs the work posted to the main thread, then sleeps 50 ms so the
			// background threads make progress in real time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Waits until the activity starts another one, then creates and shows that one, as the
	 * system would.
	 */
	public static <T extends Activity> T next(final Activity from, Class<T> activityClass) throws Exception {
		waitFor(activityClass.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// peek leaves the intent queued so that getNextStartedActivity below can take it.
				// The assert then checks that it targets the expected class.
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		}, 40000);
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		// setup drives the new activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * The rows a network list shows, as "name|channel count|distance".
	 */
	public static List<String> rows(ListView list) {
		final List<String> rows = new ArrayList<String>();
		final ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh, with no view to reuse. Rows without a titleTxt view are
			// skipped.
			final View row = adapter.getView(i, null, list);
			final TextView title = (TextView) row.findViewById(R.id.titleTxt);
			if (title != null) {
				rows.add(title.getText() + "|" + text(row, R.id.channelsTxt) + "|" + text(row, R.id.distanceTxt));
			}
		}
		return rows;
	}

	/**
	 * The row of a network list that shows that name.
	 */
	public static View row(ListView list, String name) {
		final ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final View row = adapter.getView(i, null, list);
			if (row.findViewById(R.id.titleTxt) != null && name.equals(text(row, R.id.titleTxt))) {
				return row;
			}
		}
		// Thrown rather than returning null, so a missing name fails the test at once.
		throw new AssertionError("no row " + name);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
