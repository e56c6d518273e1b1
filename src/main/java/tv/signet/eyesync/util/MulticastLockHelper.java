package tv.signet.eyesync.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class MulticastLockHelper {
	private WifiManager.MulticastLock mMulticastLock;
	private static final String MULTICAST_LOCK = "Eyesync.MulticastLock";

	/**
	 * Setup multicast lock permission helper
	 */
	public MulticastLockHelper(final Context context) {

		// Try to grab a lock to allow groups
		WifiManager wManager = (WifiManager) context
				.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Without a Wi-Fi service the lock stays null and every method does nothing.
		if (wManager != null) {
			mMulticastLock = wManager.createMulticastLock(MULTICAST_LOCK);
			mMulticastLock.setReferenceCounted(true);
		}
	}

	/**
	 * Have a lock
	 */
	public void lock() {
		// Acquiring only when not held keeps the count at one, so a single unlock releases it
		// however often lock ran.
		if (mMulticastLock != null && !mMulticastLock.isHeld()) {
			mMulticastLock.acquire();
		}
	}

	/**
	 * Check if the lock is held
	 */
	public boolean isHeld() {
		return mMulticastLock != null ? mMulticastLock.isHeld() : false;
	}

	/**
	 * Release a lock
	 */
	public void unlock() {
		if (mMulticastLock != null && mMulticastLock.isHeld()) {
			mMulticastLock.release();
		}
	}
}
