/*
 * Plays the stub venue's channels through EyeSyncPlayerService by tapping cells of the grid that
 * NetworkScreenTest opens, and checks what stops playback or reopens the app. Each test takes the
 * service from Host.phone(), talks to it through player(), and checks it with assertPlaying and
 * assertStopped. Those two helpers read the current channel, the foreground notification and the
 * latest wake lock together. Cells are fetched again after every tap because channels() builds
 * fresh views.
 */
package tv.signet.eyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import tv.signet.eyesync.player.EyeSyncPlayerService;
import tv.signet.eyesync.player.IEyeSyncService;

/**
 * Playing channels through the player service, and what stops it or brings the app back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@After
	public void tearDown() throws Exception {
		Host.stopAll();
	}

	private static IEyeSyncService player(EyeSyncPlayerService service) {
		// Wraps onBind's binder with the AIDL Stub; it is called again for each check rather than
		// cached.
		return IEyeSyncService.Stub.asInterface(service.onBind(new Intent()));
	}

	/**
	 * Checks that the channel plays, and waits until its stream runs.
	 */
	private static void assertPlaying(EyeSyncPlayerService service, String channel) throws Exception {
		assertEquals(channel, player(service).getCurrentChannel().getName());
		// A notification was posted, and foreground has not been stopped since.
		assertTrue(shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped());
		Host.waitFor("the stream to start", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The newest wake lock must be held, so a lock left from an earlier play doesn't
				// satisfy the wait.
				return ShadowPowerManager.getLatestWakeLock().isHeld();
			}
		}, 5000);
		Thread.sleep(300);
	}

	/**
	 * Checks that playback stopped, and waits until the stream has ended.
	 */
	private static void assertStopped(EyeSyncPlayerService service) throws Exception {
		// Idling first runs any stop work that the tap or broadcast posted, so the checks below
		// see its result.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(player(service).getCurrentChannel());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Captured once, so the wait follows the stopped stream's lock even if a newer one is
		// created.
		final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		Host.waitFor("the stream to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !lock.isHeld();
			}
		}, 5000);
		Thread.sleep(200);
	}

	@Test
	public void tappingChannelsPlaysSwitchesAndStopsAndTellsTheController() throws Exception {
		final EyeSyncPlayerService service = Host.phone();
		Host.start("guide.py");
		Host.start("venue.py", "controller");
		final NetworkActivity network = NetworkScreenTest.openRiverside();

		NetworkScreenTest.channels(network).get(0).performClick();
		assertPlaying(service, "Sports One");
		assertEquals("EyeSync", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
		// The venue stub's output must report CH1, showing the controller was told of the play.
		Host.waitForOutput("on channel CH1");
		List<View> cells = NetworkScreenTest.channels(network);
		assertEquals(View.VISIBLE, cells.get(0).findViewById(R.id.playLayout).getVisibility());

		cells.get(1).performClick();
		assertPlaying(service, "News Two");
		Host.waitForOutput("on channel CH2");
		cells = NetworkScreenTest.channels(network);
		// Fresh cells show that the play marker left the first channel once the second one plays.
		assertEquals(View.GONE, cells.get(0).findViewById(R.id.playLayout).getVisibility());

		// Tapping the playing channel again stops playback instead of restarting it.
		cells.get(1).performClick();
		assertStopped(service);
		assertEquals(View.GONE, NetworkScreenTest.channels(network).get(1).findViewById(R.id.playLayout).getVisibility());
	}

	/** The notification's close action, headphones unplugged and a ringing call each stop it. */
	@Test
	public void closeActionHeadphonesAndCallsStopPlayback() throws Exception {
		final EyeSyncPlayerService service = Host.phone();
		Host.start("guide.py");
		Host.start("venue.py", "names");
		final NetworkActivity network = NetworkScreenTest.openRiverside();

		NetworkScreenTest.channels(network).get(0).performClick();
		assertPlaying(service, "News Two");
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		// The close action is the notification's first action; its PendingIntent's saved intent
		// goes straight to onStartCommand with start id 1.
		final Intent close = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		service.onStartCommand(close, 0, 1);
		assertStopped(service);

		NetworkScreenTest.channels(network).get(0).performClick();
		assertPlaying(service, "News Two");
		network.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertStopped(service);

		NetworkScreenTest.channels(network).get(0).performClick();
		assertPlaying(service, "News Two");
		// The phone-state broadcast below carries no state extra, so the ringing state is set on
		// the TelephonyManager shadow first.
		shadowOf((TelephonyManager) network.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		network.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertStopped(service);
	}

	/** The notification reopens the app, and the app returns to the playing network. */
	@Test
	public void notificationReopensTheAppOnThePlayingNetwork() throws Exception {
		final EyeSyncPlayerService service = Host.phone();
		Host.start("guide.py");
		Host.start("venue.py", "names");
		final NetworkActivity network = NetworkScreenTest.openRiverside();
		// In names mode, index 1 is Sports One.
		NetworkScreenTest.channels(network).get(1).performClick();
		assertPlaying(service, "Sports One");
		network.finish();

		final Notification notification = shadowOf(service).getLastForegroundNotification();
		// The content intent is sent as a broadcast; the app answers by starting the splash screen
		// with FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a
		// non-activity context.
		network.sendBroadcast(shadowOf(notification.contentIntent).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		final Intent reopen = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), reopen.getComponent().getClassName());
		assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The service is handed to Host before the splash is built; the main screen then moves on
		// to the network screen without a row tap.
		Host.updateRunningServices(service);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, reopen).setup().get();
		final MainActivity main = Host.next(splash, MainActivity.class);
		final NetworkActivity playing = Host.next(main, NetworkActivity.class);
		assertEquals("Riverside Fitness", Host.text(playing.getWindow().getDecorView(), R.id.titleTxt));
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper idles, the reopened grid marks Sports One as playing.
		assertEquals(View.VISIBLE, NetworkScreenTest.channels(playing).get(1).findViewById(R.id.playLayout).getVisibility());
		assertPlaying(service, "Sports One");
	}
}
