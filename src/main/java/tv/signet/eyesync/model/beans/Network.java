/*
 * Describes a venue as Gson builds it from the server's JSON, plus values the app fills in later:
 * the image path, the distance, the polling interval and the channels found. All fifteen fields
 * cross activity boundaries through writeToParcel and readFromParcel, which share one fixed order.
 * Identity is the id alone, because equals and hashCode ignore every other field. Whether a venue
 * counts as alive depends only on whether its channel list is non-empty.
 */
package tv.signet.eyesync.model.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A venue, built by Gson from the server list and passed between screens as a Parcelable. The app's
 * own fields (image path, distance, polling interval, channels) are saved with it.
 */
public class Network implements Parcelable {

	@SerializedName("Id")
	private String id;

	@SerializedName("LocationName")
	private String locationName;

	@SerializedName("City")
	private String city;

	@SerializedName("State")
	private String state;

	@SerializedName("Latitude")
	private double latitude;

	@SerializedName("Longitude")
	private double longitude;

	@SerializedName("Ssid")
	private String ssid;

	@SerializedName("ServerCount")
	private int serverCount;

	@SerializedName("Res")
	private NetworkRes res;

	@SerializedName("Info")
	private Information info;

	/**
	 * Starts empty so that readFromParcel has a list to fill in place, and so that a network with
	 * no ads reads back an empty list.
	 */
	@SerializedName("Ads")
	private List<Advertisement> listAds = new ArrayList<Advertisement>();

	@SerializedName("ImagePath")
	private String imagePath;

	/**
	 * In miles; -1 while unknown.
	 */
	@SerializedName("Distance")
	private float distance = -1;

	/**
	 * -1 while no polling interval was received.
	 */
	@SerializedName("PullingInterval")
	private long pullingInterval = -1;

	/**
	 * Starts empty, so isAlive stays false until channels are added through getListChannel.
	 */
	@SerializedName("Channels")
	private List<Channel> listChannel = new ArrayList<Channel>();

	public Network() {
	}

	/**
	 * Delegates to readFromParcel, so an existing Network can be refilled from a Parcel by the
	 * same code.
	 */
	public Network(Parcel in) {
		readFromParcel(in);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getSsid() {
		return ssid;
	}

	public int getServerCount() {
		return serverCount;
	}

	public NetworkRes getRes() {
		return res;
	}

	public Information getInfo() {
		return info;
	}

	public List<Advertisement> getListAds() {
		return listAds;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public long getPullingInterval() {
		return pullingInterval;
	}

	public void setPullingInterval(long pullingInterval) {
		this.pullingInterval = pullingInterval;
	}

	/**
	 * Never null; changed in place.
	 */
	public List<Channel> getListChannel() {
		return listChannel;
	}

	/**
	 * A network is alive while channels of it were found on the local network.
	 */
	public boolean isAlive() {
		return !listChannel.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must mirror readFromParcel exactly.
		dest.writeString(id); // 1
		dest.writeString(locationName); // 2
		dest.writeString(city); // 3
		dest.writeString(state); // 4
		dest.writeDouble(latitude); // 5
		dest.writeDouble(longitude); // 6
		dest.writeString(ssid); // 7
		dest.writeInt(serverCount); // 8
		dest.writeParcelable(res, flags); // 9
		dest.writeParcelable(info, flags); // 10
		dest.writeTypedList(listAds); // 11
		dest.writeString(imagePath); // 12
		dest.writeFloat(distance); // 13
		dest.writeLong(pullingInterval); // 14
		dest.writeTypedList(listChannel); // 15
	}

	public void readFromParcel(Parcel in) {
		id = in.readString(); // 1
		locationName = in.readString(); // 2
		city = in.readString(); // 3
		state = in.readString(); // 4
		latitude = in.readDouble(); // 5
		longitude = in.readDouble(); // 6
		ssid = in.readString(); // 7
		serverCount = in.readInt(); // 8
		// readParcelable needs a class loader to resolve the written class. A null written by
		// writeParcelable reads back as null, so res and info may stay null.
		res = in.readParcelable(NetworkRes.class.getClassLoader()); // 9
		info = in.readParcelable(Information.class.getClassLoader()); // 10
		// Fills the list created at declaration rather than replacing it. This is why both lists
		// are initialised where they are declared.
		in.readTypedList(listAds, Advertisement.CREATOR); // 11
		imagePath = in.readString(); // 12
		distance = in.readFloat(); // 13
		pullingInterval = in.readLong(); // 14
		in.readTypedList(listChannel, Channel.CREATOR); // 15
	}

	public static final Parcelable.Creator<Network> CREATOR = new Parcelable.Creator<Network>() {
		public Network createFromParcel(Parcel pc) {
			return new Network(pc);
		}

		public Network[] newArray(int size) {
			return new Network[size];
		}
	};

	/**
	 * Networks are the same network when their ids are equal; a probe holding only the id finds a
	 * network through indexOf.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Network)) {
			return false;
		}
		Network n = (Network) o;
		// Two networks with null ids count as equal. An object of any other type never equals a
		// Network.
		return id == null ? n.id == null : id.equals(n.id);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null id hashes to 0, the same value for every network without
		// an id.
		return id == null ? 0 : id.hashCode();
	}
}
