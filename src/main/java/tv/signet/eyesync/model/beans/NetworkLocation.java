/*
 * Carries the city and state code that Gson reads from the city and statecode keys of a place
 * lookup. It has no setters and is not parcelled.
 */
package tv.signet.eyesync.model.beans;

import com.google.gson.annotations.SerializedName;

/**
 * The place finder's Result for a point, built by Gson.
 */
public class NetworkLocation {

	@SerializedName("city")
	private String city;

	@SerializedName("statecode")
	private String stateCode;

	public String getCity() {
		return city;
	}

	public String getStateCode() {
		return stateCode;
	}
}
