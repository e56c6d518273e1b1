/*
 * Describes one channel of a network: multicast, unicast and location endpoints, image references,
 * a polling value and a server URL. Gson reads it from JSON, and Android components pass it to one
 * another as a Parcelable. writeToParcel and readFromParcel must handle the thirteen fields in the
 * same order and with the same types, because a Parcel holds no field names. Equality and hashing
 * use only the multicast IP and port, so channels with different names but the same multicast
 * endpoint count as equal in sets and maps.
 */
package tv.signet.eyesync.model.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Channel implements Parcelable {

	@SerializedName("networkId")
	private String networkId;

	@SerializedName("name")
	private String name;

	@SerializedName("multicastIp")
	private String multicastIp;

	@SerializedName("multicastPort")
	private int multicastPort;

	@SerializedName("locationIp")
	private String locationIp;

	@SerializedName("locationPort")
	private int locationPort;

	/**
	 * Starts non-null so readFromParcel can fill it in place.
	 */
	@SerializedName("listImages")
	private List<String> listImages = new ArrayList<String>();

	@SerializedName("channelImage")
	private String channelImage;

	/**
	 * Gson builds Channel through the no-arg constructor, so -1 stays when the JSON has no polling
	 * key.
	 */
	@SerializedName("polling")
	private long polling = -1;

	@SerializedName("channelId")
	private String channelId;

	@SerializedName("serverUrl")
	private String serverUrl;

	@SerializedName("unicastIp")
	private String unicastIp;

	@SerializedName("unicastPort")
	private int unicastPort;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public long getPolling() {
		return polling;
	}

	public void setPolling(long polling) {
		this.polling = polling;
	}

	public String getChannelImage() {
		return channelImage;
	}

	public void setChannelImage(String channelImage) {
		this.channelImage = channelImage;
	}

	public String getMulticastIp() {
		return multicastIp;
	}

	public void setMulticastIp(String hostIp) {
		this.multicastIp = hostIp;
	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public void setMulticastPort(int hostPort) {
		this.multicastPort = hostPort;
	}

	public int getLocationPort() {
		return locationPort;
	}

	public void setLocationPort(int locationPort) {
		this.locationPort = locationPort;
	}

	public String getLocationIp() {
		return locationIp;
	}

	public void setLocationIp(String locationIp) {
		this.locationIp = locationIp;
	}

	/**
	 * Field initializers run here, giving an empty image list and polling -1.
	 */
	public Channel() {
	}

	/**
	 * Used by CREATOR; field initializers run before readFromParcel, so listImages already exists
	 * when it is filled.
	 */
	public Channel(Parcel in) {
		readFromParcel(in);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String id) {
		this.networkId = id;
	}

	public String getUnicastIp() {
		return unicastIp;
	}

	public void setUnicastIp(String listeningIp) {
		this.unicastIp = listeningIp;
	}

	public int getUnicastPort() {
		return unicastPort;
	}

	public void setUnicastPort(int listeningPort) {
		this.unicastPort = listeningPort;
	}

	/**
	 * 0 means no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This field order is the parcel layout; a new field must be added at the same position in
	 * readFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(networkId); // 1
		dest.writeString(name); // 2
		dest.writeString(multicastIp); // 3
		dest.writeInt(multicastPort); // 4
		dest.writeString(locationIp); // 5
		dest.writeInt(locationPort); // 6
		dest.writeString(unicastIp); // 7
		dest.writeInt(unicastPort); // 8
		dest.writeStringList(listImages); // 9
		dest.writeString(channelImage); // 10
		dest.writeLong(polling); // 11
		dest.writeString(channelId); // 12
		dest.writeString(serverUrl); // 13
	}

	public void readFromParcel(Parcel in) {
		networkId = in.readString(); // 1
		name = in.readString(); // 2
		multicastIp = in.readString(); // 3
		multicastPort = in.readInt(); // 4
		locationIp = in.readString(); // 5
		locationPort = in.readInt(); // 6
		unicastIp = in.readString(); // 7
		unicastPort = in.readInt(); // 8
		// Fills the existing list instead of assigning a new one.
		in.readStringList(listImages); // 9
		channelImage = in.readString(); // 10
		polling = in.readLong(); // 11
		channelId = in.readString(); // 12
		serverUrl = in.readString(); // 13
	}

	/**
	 * Android looks up this static field to rebuild Channel objects from a Parcel.
	 */
	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
		public Channel createFromParcel(Parcel pc) {
			return new Channel(pc);
		}

		public Channel[] newArray(int size) {
			return new Channel[size];
		}
	};

	public List<String> getListImages() {
		return listImages;
	}

	public void setListImages(List<String> listImages) {
		this.listImages = listImages;
	}

	/**
	 * Only multicastIp and multicastPort decide equality; all other fields are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Channel)) {
			return false;
		}
		Channel c = (Channel) o;
		return this.multicastIp.equals(c.multicastIp)
				&& this.multicastPort == c.multicastPort;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, e.g. an IP hash h and port 5000 give 31*h + 5000.
		return 31 * multicastIp.hashCode() + multicastPort;
	}

	@Override
	public String toString() {
		return "Name: " + name + " Id: " + networkId + " LocationIp: "
				+ locationIp + " LocationPort: " + locationPort + " HostIp: "
				+ multicastIp + " HostPort: " + multicastPort
				+ " ListeningIp: " + unicastIp + " ListeningPort: "
				+ unicastPort;
	}
}
