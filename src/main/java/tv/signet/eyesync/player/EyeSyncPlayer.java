/*
 * Runs one audio stream at a time on a dedicated high-priority thread, which holds the power and
 * multicast locks for its whole life. start() either launches that thread or, when one is already
 * running, stops the current stream and flags a server change so that the same thread reconnects
 * to the new channel. mLock guards the running flag, the change flag and the current channel,
 * which the callers and the thread share.
 */
package tv.signet.eyesync.player;

import android.content.Context;
import android.os.Process;

import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.util.EyeSyncUtils;
import tv.signet.eyesync.util.MulticastLockHelper;
import tv.signet.eyesync.util.PowerLockHelper;

class EyeSyncPlayer {
	private EyeSyncEngine mEyesyncEngine;
	private Channel mCurrentChannel;
	private boolean mIsRunning = false, mChangeServer = false;
	private Thread mThread;
	private PowerLockHelper mPowerLock;
	private MulticastLockHelper mMulticastLock;
	private Object mLock = new Object();
	private Context mContext;

	public interface EyesyncPlayerListener {
		public void onStop();
	}

	public EyeSyncPlayer(Context context) {
		mContext = context;
		mPowerLock = new PowerLockHelper(context, false);
		mMulticastLock = new MulticastLockHelper(context);
		mEyesyncEngine = new EyeSyncEngine();
	}

	public void start(Channel channel, final EyesyncPlayerListener listener) {
		synchronized (mLock) {
            if (EyeSyncUtils.isWifiConnected(mContext)) {
				// stop() clears mChangeServer, so the flag must be raised after it. Because mLock
				// is still held, the worker cannot read the flag before it is set. The listener
				// passed in this call goes unused, and the running thread keeps the one from the
				// first call.
				if (mIsRunning) {
					stop();
					mCurrentChannel = channel;
					mChangeServer = true;
				} else {
					mChangeServer = false;
					mCurrentChannel = channel;
					mIsRunning = true;
					mThread = new Thread() {
						public void run() {

							Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
							Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

							mPowerLock.lock();
							mMulticastLock.lock();

							// initStream blocks until the stream stops; loop again when the server was changed meanwhile.
							// The check and the stop hold the lock, so a switch in start() either makes this loop
							// again or waits until this thread has stopped and then starts a new one.
							boolean changeServer;
							do {
								mChangeServer = false;
								mEyesyncEngine.initStream(mCurrentChannel.getUnicastIp(), mCurrentChannel.getUnicastPort(), mCurrentChannel.getMulticastIp(), mCurrentChannel
										.getMulticastPort(), mEyesyncEngine.getNativeOutputSampleRate(mContext), mEyesyncEngine.getNativeOutputFramesPerBuffer(mContext));
								synchronized (mLock) {
									changeServer = mChangeServer;
									if (!changeServer) {
										mMulticastLock.unlock();
										mPowerLock.unlock();

										if (listener != null) {
											listener.onStop();
										}
										mIsRunning = false;
									}
								}
							} while (changeServer);
						};
					};
					mThread.start();
				}
			} else {
				// Without Wi-Fi nothing starts, and the listener is told at once.
				if (listener != null) {
					listener.onStop();
				}
			}
		}

	}

	public void stop() {
		synchronized (mLock) {
			mChangeServer = false;
			mEyesyncEngine.stopStream();
		}
	}
}
