/*
 * Turns device positions into what the network list shows. It passes fresh and cached fixes to a
 * caller's receiver through a LastLocationFinder, converts the straight-line distance to each
 * Network into miles rounded to two places, and uses those distances to label, sort and prune the
 * list. setDistanceOnListNetwork must run before displayNameForNetworkLocation, isConnectable,
 * sortListBasedOnLocation or filterList read the distances. A separate path looks up the city and
 * state for a fix by POSTing a place query to a remote JSON service and mapping the nested result
 * with Gson. It falls back to raw coordinates whenever that fails or the device is offline.
 */
package tv.signet.eyesync.business;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import tv.signet.eyesync.R;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.model.beans.NetworkLocation;
import tv.signet.eyesync.util.EyeSyncUtils;

public class LocationBO {

	/**
	 * Callback target for registerLocation; it may be called at once with a cached fix and again
	 * for each later change the listener reports.
	 */
	public interface LocationReceiver {

		public void onLocationReceived(Location location);
	}
	
	/**
	 * Query prefix; requestLocationAddress appends the quoted "lat,lon" text and URL-encodes the
	 * whole query before adding it to URL.
	 */
	private static final String QUERY_WOEID = "select city, state, country, countrycode, statecode from geo.placefinder where gflags=\"R\" and text=";
	private static final String URL = "http://query.yahooapis.com/v1/public/yql?format=json&lang=en-US&q=";		
	
	/**
	 * Miles in one meter, since one mile is 1609.344 m.
	 */
	private static final double METERS_TO_MILES = 0.000621371192237334;
	/**
	 * Equals 10,000 m times METERS_TO_MILES, so the display and filter cutoff is 10 km.
	 */
	private static final double DISPLAY_MAX_MILES = 6.21371192237334;
	private static final double CONNECTABLE_MAX_MILES = 1.0;
	/**
	 * Seconds; registerLocation turns this into a cutoff 45,000 ms before the current time.
	 */
	private static final int GPS_CACHE_TIME = 45;
	private LastLocationFinder mLastLocationFinder;
	private Context mContext;

	public LocationBO(Context context) {
		mContext = context;
		mLastLocationFinder = new LastLocationFinder(context);
	}

	public boolean isLocationServiceRunning() {
		return mLastLocationFinder.isRunning();
	}

	/**
	 * Installs the change listener, then passes the cutoff to getLastBestLocation and delivers any
	 * fix it returns straight away, so a receiver can be called synchronously before later updates
	 * arrive.
	 */
	public void registerLocation(final LocationReceiver locationReceiver)
			throws Exception {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, -GPS_CACHE_TIME);
		// Example: if the clock reads T ms, minTime is T - 45000.
		long minTime = calendar.getTimeInMillis();

		mLastLocationFinder.setChangedLocationListener(new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				if (locationReceiver != null) {
					locationReceiver.onLocationReceived(location);//broadcast location
				}
			}
		});

		Location location = mLastLocationFinder.getLastBestLocation(minTime);
		if (locationReceiver != null && location != null) {
			locationReceiver.onLocationReceived(location);//broadcast location
		}
	}

	public void unregisterLocation() {
		mLastLocationFinder.cancel();
	}

	/**
	 * Builds the query for "lat,lon", fetches it and walks query.results.Result; a missing key or
	 * an absent response makes parsing throw, and the exception goes to the caller.
	 */
	private NetworkLocation requestLocationAddress(Location location) throws UnsupportedEncodingException, JSONException {
		String url = URLEncoder.encode(QUERY_WOEID + "\"" + location.getLatitude() + "," + location.getLongitude() + "\"", "UTF-8");		
		String response = getJsonFromServer(URL + url);
		
		JSONObject jsonObj = new JSONObject(response).getJSONObject("query").getJSONObject("results").getJSONObject("Result");
		
		GsonBuilder gson = new GsonBuilder();							
		// Gson maps the Result object's fields onto NetworkLocation by name.
		NetworkLocation networkPOI = gson.create().fromJson(jsonObj.toString(), NetworkLocation.class);		
		return networkPOI;
	}
	
	/**
	 * POSTs with no body and a JSON content type, then reads the reply line by line as UTF-8 and
	 * rejoins it with a newline after each line; any exception during the request or the read
	 * leaves the result null.
	 */
	private String getJsonFromServer(String url) {
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());			
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");
	
		InputStream inputStream = null;
		String result = null;
		try {
			HttpResponse response = httpclient.execute(httppost);           
			HttpEntity entity = response.getEntity();
	
			inputStream = entity.getContent();
			//writing json tree as string 
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}			
			
			result = sb.toString();
	
		} catch (Exception e) {
			//error
		} finally {
			// Closes the stream even when reading failed; errors from close are ignored.
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (Exception e) {
				}			
			}
		}
		return result;
	} 
	
	/**
	 * Returns null for a null location. Otherwise it returns "City, STATECODE" from the lookup, or
	 * "lat, lon" when offline or when the lookup throws or returns null. Example: a fix at 40.5,
	 * -3.7 with no network gives "40.5, -3.7".
	 */
	public String getStateAndCityByLocation(Context context, Location location) {
		String address = null;
		if(location != null){
			try {
				if(EyeSyncUtils.isOnline(context)) {
					NetworkLocation pointOfInterest = requestLocationAddress(location);
					if(pointOfInterest != null) {
						address = pointOfInterest.getCity() + ", " + pointOfInterest.getStateCode();
					}
				}			
			} catch (Exception e) {
			}
			
			if(address == null) {
				address = String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude());
			}
		}
		return address;
	}

	/**
	 * Live networks get null. Others show their distance when it is known (not -1) and at most
	 * 6.21 miles, e.g. 2.35 gives "2.35 " plus the miles string. Otherwise they fall back to
	 * "city, state", as at 8.0 miles.
	 */
	public String displayNameForNetworkLocation(Network network) {
		if (network.isAlive()) {
			return null;
		}

		if (network.getDistance() != -1 && !(network.getDistance() > DISPLAY_MAX_MILES)) {
			return network.getDistance() + " " + mContext.getResources().getString(R.string.distance_miles);
		}

		return network.getCity() + ", " + network.getState();
	}

	/**
	 * Leaves distances unchanged when location is null; one scratch Location is reused, holding
	 * each network's coordinates in turn.
	 */
	public void setDistanceOnListNetwork(Location location,
			List<Network> listNetworks) {
		if (location == null)
			return;

		Location l = new Location("");

		for (Network network : listNetworks) {
			l.setLatitude(network.getLatitude());
			l.setLongitude(network.getLongitude());

			// Example: 2500 m times METERS_TO_MILES is about 1.5534, stored as 1.55.
			double d = location.distanceTo(l); // returns meters
			d = d * METERS_TO_MILES; // Multiply meters by the constant to get
										// miles

			// Round with two decimal places
			network.setDistance(roundToDecimalPlaces(d, 2));
		}
	}

	/**
	 * Inclusive 1-mile limit on the stored distance.
	 */
	public boolean isConnectable(Network network) {
		return network.getDistance() <= CONNECTABLE_MAX_MILES;
	}

	/**
	 * Rounds half-up to decimalPlace places. Going through Double.toString rounds the decimal text,
	 * so 0.125 becomes 0.13. The float result may not be exactly that decimal.
	 */
	private float roundToDecimalPlaces(double d, int decimalPlace) {
		BigDecimal bd = new BigDecimal(Double.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	/**
	 * Sorts in place: live networks come before the others, then ascending distance within each
	 * group.
	 */
	public void sortListBasedOnLocation(List<Network> listNetworks) {
		Collections.sort(listNetworks, new Comparator<Network>() {

			@Override
			public int compare(Network lhs, Network rhs) {
				// XOR is true only when exactly one side is live, and that one sorts first, so a
				// live network at 5 mi precedes a non-live one at 0.5 mi.
				if (lhs.isAlive() ^ rhs.isAlive()) {
					return lhs.isAlive() ? -1 : 1;					
				} else {
					return Float.compare(lhs.getDistance(), rhs.getDistance());
				}
			}
		});
	}

	/**
	 * With a location, drops non-live networks beyond 6.21 miles; without one, drops every
	 * non-live network. Live networks always stay.
	 */
	public void filterList(Location location, List<Network> listNetworks) {
		List<Network> networksToRemove = new ArrayList<Network>();
		
		if (location != null) {
			for (Network network : listNetworks) {						
				if (!network.isAlive() && network.getDistance() > DISPLAY_MAX_MILES) {					
					networksToRemove.add(network);
				}
			}						
		} else {			
			for (Network network : listNetworks) {
				if (!network.isAlive()) {								
					networksToRemove.add(network);
				}				
			}
		}
		
		// Removal happens after the loop, because removing inside the for-each would throw
		// ConcurrentModificationException.
		listNetworks.removeAll(networksToRemove);
	}
}
