/*
 * Gson wrapper for a JSON object whose ServerLocations array maps to the network list;
 * StateManager also uses it to store lists.
 */
package tv.signet.eyesync.model.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EyeSyncServer {

	/**
	 * Defaults to an empty list, which stays when the JSON lacks the key.
	 */
	@SerializedName("ServerLocations")
	private List<Network> listNetworks = new ArrayList<Network>();

	@SerializedName("AssetPath")
	private String assetPath;

	public List<Network> getListNetworks() {
		return listNetworks;
	}

	public void setListNetworks(List<Network> listNetworks) {
		this.listNetworks = listNetworks;
	}

	public String getAssetPath() {
		return assetPath;
	}
	
	public void setAssetPath(String assetPath) {
		this.assetPath = assetPath;
	}
}
