package tv.signet.eyesync.util;

import android.content.Context;
import android.os.PowerManager;

public class PowerLockHelper {
	private PowerManager.WakeLock mPowerLock;
	private static final String POWER_LOCK = "Eyesync.PowerLock";

	/**
	 * Setup power lock permission helper
	 */
	public PowerLockHelper(final Context context, boolean usesDimWake) {

		PowerManager pManager =
				(PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Without a power service the lock stays null and every method does nothing. A partial
		// lock keeps only the CPU on.
		if (pManager != null) {
			/* Just keep CPU awake */
			mPowerLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, POWER_LOCK);
			mPowerLock.setReferenceCounted(true);
		}
	}

	/**
	 * Have a lock
	 */
	public void lock() {
		// Acquiring only when not held keeps the count at one, so a single unlock releases it.
		if (mPowerLock != null && !mPowerLock.isHeld()) {
			mPowerLock.acquire();
		}
	}

	/**
	 * Check if the lock is held
	 */
	public boolean isHeld() {
		return mPowerLock != null ? mPowerLock.isHeld() : false;
	}

	/**
	 * Release a lock
	 */
	public void unlock() {
		if (mPowerLock != null && mPowerLock.isHeld()) {
			mPowerLock.release();
		}
	}
}
