/*
 * Finds a device location, first from each provider's cached last fix and, when none is recent
 * enough, by a one-shot fix request. The fresh fix arrives as a broadcast to a PendingIntent that
 * singleUpdateReceiver catches and passes to the location listener. A Handler posts timeoutRun,
 * which cancels the request after a minute and calls the listener with null. isRunning is shared
 * by all three paths and is true only while a request is outstanding. Set the listener before
 * calling getLastBestLocation, otherwise no request is made.
 */
package tv.signet.eyesync.business;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import java.util.List;

public class LastLocationFinder {
  /**
   * 60,000 milliseconds before an unanswered single update is abandoned.
   */
  protected static final int TIMEOUT = 60 * 1000; // one minute
  /**
   * The same action names the broadcast Intent and the receiver's IntentFilter, so the two must
   * match.
   */
  protected static String SINGLE_LOCATION_UPDATE_ACTION =
                               "tv.signet.eyesync.SINGLE_LOCATION_UPDATE_ACTION";

  protected Criteria criteria;
  protected LocationManager locationManager;
  private boolean isRunning = false;

  protected PendingIntent singleUpdatePI;
  protected BroadcastReceiver singleUpdateReceiver;
  protected LocationListener locationListener;
  protected Context context;
  private Handler mHandler;
	
  public LastLocationFinder(Context context){
    this.context = context;

    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);   

    Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);

    // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so
    // removeUpdates(singleUpdatePI) removes the request that was made with it.
    singleUpdatePI = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    singleUpdateReceiver = new BroadcastReceiver(){
      @Override
      public void onReceive(Context context, Intent intent) {
        // The receiver unregisters itself first, so one request gives one delivery and a later
        // call can register it again.
        context.unregisterReceiver(singleUpdateReceiver);
        isRunning = false;
        
        String key = LocationManager.KEY_LOCATION_CHANGED;
        Location location = (Location)intent.getExtras().get(key);
        if (locationListener != null && location != null)
          locationListener.onLocationChanged(location);

        locationManager.removeUpdates(singleUpdatePI);
      }
    };
    // The Handler uses the looper of the constructing thread, and timeoutRun runs on that thread.
    mHandler = new Handler();
  }
  
  public boolean isRunning () {
	  return isRunning;
  }
    
    
  // Get the last known location from all providers.
  // Returns a reading taken after the minTime timestamp if there is one;
  // otherwise the most recent older reading, or null while a single
  // update is requested for the listener.
  public Location getLastBestLocation(long minTime) throws Exception{

    Location bestResult = null;
    // Starting at Long.MIN_VALUE lets any older reading win the first comparison.
    long bestTime = Long.MIN_VALUE;

    // Iterate through all the providers on the system, keeping
    // note of the best result thus far.
    List<String> matchingProviders = locationManager.getAllProviders();
    for (String provider: matchingProviders) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null) {
        long time = location.getTime();

        // Example with minTime 1000: readings at 1500 and 800 give 1500; readings at 800 and 600
        // give 800. A reading stamped exactly 1000 fits neither branch and is ignored.
        if (time > minTime){
          bestResult = location;
          bestTime = time;
        }
        // Otherwise keep the most recent of the older readings.
        else if (time < minTime &&
                 time > bestTime){
          bestResult = location;
          bestTime = time;
        }
      }
    }

    boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  	// getting network status
  	boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  	
  	// With both GPS and network providers off, this throws even when a cached reading was found.
  	if (!isGpsEnabled && !isNetworkEnabled) {
  		// no provider enabled
  		throw new Exception();
  	}
    
    
    // If the best result is older than minTime,
    // request a single location reading.
    if (locationListener != null &&
        bestTime < minTime){
      
    	IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
      	context.registerReceiver(singleUpdateReceiver, locIntentFilter);
	
      	locationManager.requestSingleUpdate(criteria, singleUpdatePI);
      	mHandler.removeCallbacks(timeoutRun); // an earlier request's timeout must not end this one
      	mHandler.postDelayed(timeoutRun, TIMEOUT);
      	isRunning = true;

      // Null tells the caller that the answer comes later through the listener.
      bestResult = null;
    }
    

    return bestResult;
  }


  // Set the listener that receives the requested single update,
  // or null when the request times out.
  public void setChangedLocationListener (LocationListener listener){
    locationListener = listener;
  }
  
  public void cancel() {
	  try {
		  isRunning = false;
		  locationManager.removeUpdates(singleUpdatePI);
		  // Exceptions are swallowed, for example when unregistering a receiver that is not
		  // registered.
		  context.unregisterReceiver(singleUpdateReceiver);
	  } catch (Exception e) {}
  }

  private Runnable timeoutRun = new Runnable() {
	  @Override
	  public void run() {
		  // Once a fix has been delivered, isRunning is false and the timeout does nothing.
		  if (isRunning) {
			  cancel();
			  if (locationListener != null)
				  locationListener.onLocationChanged((Location) null);
		  }
	  }
  };
}
