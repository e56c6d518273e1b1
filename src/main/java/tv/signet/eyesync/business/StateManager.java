/*
 * Persists the network lists, the last location and the last update time in one private
 * SharedPreferences file, each under its own key. Lists are wrapped in an EyeSyncServer and stored
 * as Gson JSON, so a full list and a filtered list sit side by side. Every write uses commit,
 * which writes synchronously. Readers return defaults when nothing is stored: an empty list, -1
 * for the update time and null for the location.
 */
package tv.signet.eyesync.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import tv.signet.eyesync.model.beans.EyeSyncServer;
import tv.signet.eyesync.model.beans.Network;

public class StateManager {
	private static final String EYESYNC_STATE = "eyesyncState";
	private static final String FULL_NETWORKS_LIST = "fullNetworksList";
	private static final String FILTERED_NETWORKS_LIST = "filteredNetworksList";
	private static final String LONGITUDE = "longitude";
	private static final String LATITUDE = "latitude";
	private static final String LAST_UPDATE = "lastUpdate";

	private SharedPreferences mSharedPrefs; 

	public StateManager(Context context) {
		mSharedPrefs = context.getSharedPreferences(EYESYNC_STATE,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns a new empty list whenever nothing is stored or parsing yields null.
	 */
	public List<Network> getFilteredNetworksList() {		
		String json = mSharedPrefs.getString(FILTERED_NETWORKS_LIST, null);
		if (json != null) {
			Gson gson = new Gson();
			EyeSyncServer server = gson.fromJson(json, EyeSyncServer.class);

			if (server != null)
				return server.getListNetworks();
		}
		return new ArrayList<Network>();
	}

	public List<Network> getFullNetworksList() {
		String json = mSharedPrefs.getString(FULL_NETWORKS_LIST, null);
		if (json != null) {
			Gson gson = new Gson();
			EyeSyncServer server = gson.fromJson(json, EyeSyncServer.class);

			if (server != null)
				return server.getListNetworks();
		}
		return new ArrayList<Network>();
	}

	/**
	 * Replaces the stored filtered list wholesale; an empty list is stored as an empty JSON array,
	 * not removed.
	 */
	public void saveFilteredNetworkList(List<Network> listNetworks) {		
		Gson gson = new Gson();		
		EyeSyncServer server = new EyeSyncServer();
		server.setListNetworks(listNetworks);
		String json = gson.toJson(server);
		if (json != null) {
			mSharedPrefs.edit().putString(FILTERED_NETWORKS_LIST, json)
					.commit();
		}
	}

	public void saveFullNetworkList(List<Network> listNetworks) {
		Gson gson = new Gson();		
		EyeSyncServer server = new EyeSyncServer();
		server.setListNetworks(listNetworks);
		String json = gson.toJson(server);
		if (json != null) {
			mSharedPrefs.edit().putString(FULL_NETWORKS_LIST, json).commit();
		}
	}

	public void saveLastUpdate(long lastUpdateTime) {
		mSharedPrefs.edit().putLong(LAST_UPDATE, lastUpdateTime).commit();
	}

	public long getLastUpdate() {		
		return mSharedPrefs.getLong(LAST_UPDATE, -1);
	}

	/**
	 * Null is ignored and the old coordinates stay. Coordinates are narrowed to float, so the last
	 * digits of a precise value may not read back.
	 */
	public void saveLocation(Location location) {
		if (location != null) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putFloat(LATITUDE, (float) location.getLatitude());
			editor.putFloat(LONGITUDE, (float) location.getLongitude());
			editor.commit();
		}
	}

	/**
	 * Returns null unless both floats differ from the -1 default; the rebuilt Location carries
	 * only latitude and longitude.
	 */
	public Location getLocation() {
		float longitude = mSharedPrefs.getFloat(LONGITUDE, -1f);
		float latitude = mSharedPrefs.getFloat(LATITUDE, -1f);
		
		if (longitude != -1f && latitude != -1f) {
			Location location = new Location("");
			location.setLatitude(latitude);
			location.setLongitude(longitude);

			return location;
		}
		return null;
	}
	
	/**
	 * Removes every key in the file: both lists, the location and the timestamp.
	 */
	public void clean() {
		mSharedPrefs.edit().clear().commit();
	}
}
