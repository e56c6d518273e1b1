/*
 * Holds three strings for how a network looks, filled by Gson from Header, Color and Network.
 * Network parcels it through writeParcelable.
 */
package tv.signet.eyesync.model.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A network's look: its header image, its colour ("#RRGGBB") and its logo.
 */
public class NetworkRes implements Parcelable {

	@SerializedName("Header")
	private String header;

	@SerializedName("Color")
	private String color;

	@SerializedName("Network")
	private String network;

	public NetworkRes() {
	}

	/**
	 * Reads header, colour and network in the order writeToParcel writes them. All three are
	 * strings, so a wrong order would mix the values without failing.
	 */
	public NetworkRes(Parcel in) {
		header = in.readString(); // 1
		color = in.readString(); // 2
		network = in.readString(); // 3
	}

	public String getHeader() {
		return header;
	}

	public String getColor() {
		return color;
	}

	public String getNetwork() {
		return network;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(header); // 1
		dest.writeString(color); // 2
		dest.writeString(network); // 3
	}

	public static final Parcelable.Creator<NetworkRes> CREATOR = new Parcelable.Creator<NetworkRes>() {
		public NetworkRes createFromParcel(Parcel pc) {
			return new NetworkRes(pc);
		}

		public NetworkRes[] newArray(int size) {
			return new NetworkRes[size];
		}
	};
}
