/*
 * Static helpers that read Android system services: network and Wi-Fi state, running services,
 * AsyncTask status, the app's version name, device and OS labels, and the soft keyboard. No state
 * is kept between calls. getWifiSSID relies on isWifiConnected, killAsyncTask on
 * isAsyncTaskRunning, and getDeviceName on capitalize.
 */
package tv.signet.eyesync.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class EyeSyncUtils {
	/**
	 * Check if online
	 */
	public static boolean isOnline(Context context) {
		Boolean bStatus = true;
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
		NetworkInfo.State wifi = null, mobile = null;
		if(wifiInfo != null)
			wifi = wifiInfo.getState();
		if(mobileInfo != null)
			mobile = mobileInfo.getState();

		// Since && binds tighter than ||, this reads as (mobile non-null and CONNECTED) or mobile
		// CONNECTING, so a link that is still connecting already counts as online; the order of
		// checks is mobile, then Wi-Fi, then any other active network that is both available and
		// connected.
		if (mobile != null && mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
			// Phone network
			bStatus = Boolean.TRUE;
		} else if(wifi != null && wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			// Wifi
			bStatus = Boolean.TRUE;
		} else if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
			// Some other network
			bStatus = Boolean.TRUE;
		} else {
			bStatus = Boolean.FALSE;
		}

		return bStatus;
	}

	/**
	 * Check if Wifi is connected
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means the device reports no Wi-Fi network, which yields false rather than
		// an exception.
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Devices without Wifi have no Wifi network info
		return wifiInfo != null && wifiInfo.isConnected();
	}

	/**
	 * Get Wifi SSID
	 */
	public static String getWifiSSID(Context context) {
		// Stays null when Wi-Fi is not connected, so callers must handle a null SSID.
		String ssid = null;

		if (isWifiConnected(context)){
			WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiManager.getConnectionInfo ();
			// The SSID is reported wrapped in double quotes when it decodes as text, so a reported
			// "\"Home\"" becomes Home.
			ssid = connectionInfo.getSSID().replace("\"", "");
		}

		return ssid;
	}

	/**
	 * Stop running AsyncTask
	 */
	public static void killAsyncTask(AsyncTask<?, ?, ?> asyncTask) {
		// A null task, or one that has already finished, is left alone.
		if (isAsyncTaskRunning(asyncTask)) {
			// Passing true lets the worker thread be interrupted if doInBackground is running.
			asyncTask.cancel(true);
		}
	}

	/**
	 * Check running service
	 */
	public static boolean isServiceRunningInForeground(Context context,
			Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, not just the first few.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matches on the fully qualified class name; a matching service that is not in the
			// foreground does not end the loop, so false comes only after all entries are checked.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				if (service.foreground) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check running task
	 */
	public static boolean isAsyncTaskRunning(AsyncTask<?, ?, ?> asyncTask) {
		// PENDING counts as running too, so a task that was created but not yet executed is still
		// cancelled by killAsyncTask.
		return asyncTask != null
				&& (asyncTask.getStatus() != AsyncTask.Status.FINISHED);
	}

	/**
	 * Get software version
	 */
	public static String getVersion(Context context) {
		// Returned unchanged when the package lookup fails, so callers get "" rather than null in
		// that case.
		String version = "";

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;
	}

	/**
	 * Get device name
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The manufacturer is not repeated when the model already starts with it: manufacturer
		// "foo" and model "Bar 1" give "Foo Bar 1", while model "foo Bar 1" gives "Foo Bar 1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Get OS version name
	 */
	public static String getOSVersion() {
		// Produces "Android " followed by the platform release string.
		StringBuffer osVersion =
				new StringBuffer().append("Android").append(" ").append(Build.VERSION.RELEASE);

		return osVersion.toString();
	}

	/**
	 * Capitalize text
	 */
	private static String capitalize(String s) {
		// Null or empty input gives "", never null.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// Only the first character is changed; the rest of the string is kept as is.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Show virtual keyboard for selected edit text.
	 */
	public static void showVirtualKeyboard(Context context, View editTextView) {
		// Focus is requested first because the input method shows for the focused view.
		editTextView.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editTextView, 0);
	}
	
	/**
	 * Hide virtual keyboard for selected edit text.
	 */
	public static void hideVirtualKeyboard(Context context, View editTextView) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token selects the window; this does nothing useful if the view is not
		// attached.
		imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
	}
}
