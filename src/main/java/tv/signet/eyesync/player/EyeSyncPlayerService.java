/*
 * Bound foreground service that plays a channel chosen through the IEyeSyncService binder and
 * keeps reporting that channel. playServer records the channel, shows the foreground notification,
 * hands the channel to EyeSyncPlayer and starts a repeating report on the main-thread handler.
 * stop() undoes all of this and broadcasts a UI refresh. Stops come from the binder, the
 * notification's close button, audio becoming noisy, a ringing or active call, the player ending
 * on its own, and service destruction.
 */
package tv.signet.eyesync.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import tv.signet.eyesync.NetworkActivity;
import tv.signet.eyesync.R;
import tv.signet.eyesync.SplashActivity;
import tv.signet.eyesync.business.EyeSyncBO;
import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.util.EyeSyncUtils;

public class EyeSyncPlayerService extends Service {
	private static final String NOTIFICATION_ACTION = "eyesyncActionNotification";
	private static final String CLOSE_ACTION = "eyesyncActionClose";
	private static final int NOTIFICATION = R.string.local_service_started;
	private static final int SEND_CURRENT_CHANNEL_INTERVAL = 10000;

	private Channel mCurrentChannel;
	private EyeSyncPlayer mEyeSyncPlayer;

	private Handler mHandler = new Handler();

	private EyeSyncBO mEyesyncBO;
	private SendCurrentChannelTask mSendCurrentChannelTask;

	private final IEyeSyncService.Stub binder = new IEyeSyncService.Stub() {
		@Override
		public void playServer(Channel channel) throws RemoteException {
			// A channel that lacks either IP is ignored without any reply, and the current
			// playback stays as it is.
			if ((channel.getMulticastIp() == null) || (channel.getUnicastIp() == null)) {
				return;
			}
			mCurrentChannel = channel;
			play(channel);
		}

		@Override
		public void stopServer() throws RemoteException {
			stop();
		}

		@Override
		public Channel getCurrentChannel() throws RemoteException {
			return mCurrentChannel;
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy. Besides system events, it receives the
	 * broadcast sent by tapping the notification and reopens the app through its launcher
	 * activity.
	 */
	private BroadcastReceiver mMediaBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				stop();
			}
			if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					int state = tm.getCallState();
					// Ringing and off-hook both stop playback; a return to idle does not restart
					// it.
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						stop();
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						stop();
						break;
					default:
						break;
					}
				}
			}
			if (action.equals(NOTIFICATION_ACTION)) {
				Intent beginIntent = new Intent(context, SplashActivity.class);
				beginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				beginIntent.setAction(Intent.ACTION_MAIN);
				beginIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(beginIntent);
			}
		}
	};

	@Override
	public void onCreate() {
		listenBroadcast();
		mEyeSyncPlayer = new EyeSyncPlayer(getApplicationContext());
		mEyesyncBO = new EyeSyncBO();
	}

	@Override
	public void onDestroy() {
		stop();
		unlistenBroadcast();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, so the intent is
		// checked before its action.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(CLOSE_ACTION)) {
			stop();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void showNotification() {
		CharSequence title = getText(R.string.app_name);
		CharSequence text = getText(R.string.local_service_started);

		Intent i = new Intent(NOTIFICATION_ACTION);
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, i, 0);

		Intent closeIntent = new Intent(this, EyeSyncPlayerService.class);
		closeIntent.setAction(CLOSE_ACTION);
		// The close action targets this service, so it arrives through onStartCommand and not
		// through the broadcast receiver.
		PendingIntent closeContentIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(getApplicationContext())
				.setContentText(text)
				.setContentTitle(title)
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.local_service_close), closeContentIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent).build();

		startForeground(NOTIFICATION, notification);
	}

	/**
	 * Called from the binder, the receiver, onDestroy and the player's listener, the last of these
	 * on the player's own thread. It can also run when nothing is playing.
	 */
	private void stop() {
		mEyeSyncPlayer.stop();
		mCurrentChannel = null;
		EyeSyncUtils.killAsyncTask(mSendCurrentChannelTask);
		mHandler.removeCallbacks(mSendCurrentChannel);
		stopForeground(true);
		sendBroadcast(new Intent(NetworkActivity.ACTION_REFRESH_UI));
	}

	private void play(Channel channel) {
		showNotification();
		// The listener fires when the stream ends without a server change, or at once when there
		// is no Wi-Fi, so the notification and the reporting are torn down too.
		mEyeSyncPlayer.start(channel, new EyeSyncPlayer.EyesyncPlayerListener() {

			@Override
			public void onStop() {
				stop();
			}
		});
		// Removing the callback first keeps a single reporting loop when play is called again
		// while a report is scheduled.
		mHandler.removeCallbacks(mSendCurrentChannel);
		mHandler.post(mSendCurrentChannel);
	}

	/**
	 * Each run starts a report only if the previous task has finished, then reschedules itself
	 * after the channel's polling interval in milliseconds. With no channel, or a polling of -1,
	 * it waits 10000 ms; a polling of 3000 repeats every three seconds.
	 */
	private Runnable mSendCurrentChannel = new Runnable() {

		@Override
		public void run() {
			if (!EyeSyncUtils.isAsyncTaskRunning(mSendCurrentChannelTask)) {
				mSendCurrentChannelTask = new SendCurrentChannelTask();
				mSendCurrentChannelTask.execute();
			}
			long polling;
			if (mCurrentChannel != null) {
				polling = mCurrentChannel.getPolling();
			} else {
				polling = -1;
			}
			if (polling == -1) {
				polling = SEND_CURRENT_CHANNEL_INTERVAL;
			}
			mHandler.postDelayed(this, polling);
		}
	};

	private void listenBroadcast() {
        IntentFilter filter = new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(NOTIFICATION_ACTION);
		registerReceiver(mMediaBroadcastReceiver, filter);
	}

	private void unlistenBroadcast() {
		unregisterReceiver(mMediaBroadcastReceiver);
	}

	private class SendCurrentChannelTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Sends whatever mCurrentChannel holds at the moment the task runs.
			mEyesyncBO.sendChannelInformation(mCurrentChannel, getApplicationContext());
			return null;
		}
	}

}
