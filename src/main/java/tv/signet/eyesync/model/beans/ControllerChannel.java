/*
 * Holds one channel entry: timing, title, image, network name, unicast and multicast addresses,
 * and a polling value. Gson fills it from JSON through the @SerializedName keys. Here each address
 * is a single string, unlike the separate IP and port fields in Channel.
 */
package tv.signet.eyesync.model.beans;

import com.google.gson.annotations.SerializedName;

public class ControllerChannel {

	@SerializedName("duration")
	private long duration;

	@SerializedName("startTime")
	private long startTime;

	@SerializedName("title")
	private String title;

	/**
	 * Gson uses the implicit no-arg constructor, so -1 remains when the JSON omits polling, while
	 * duration and startTime default to 0.
	 */
	@SerializedName("polling")
	private long polling = -1;

	@SerializedName("channelImage")
	private String channelImage;

	@SerializedName("networkName")
	private String networkName;

	@SerializedName("unicastAddress")
	private String unicastAddress;

	@SerializedName("multicastAddress")
	private String multicastAddress;

	public String getChannelImage() {
		return channelImage;
	}

	public void setChannelImage(String channelImage) {
		this.channelImage = channelImage;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public void setMulticastAddress(String multicastAddress) {
		this.multicastAddress = multicastAddress;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public long getPolling() {
		return polling;
	}

	public void setPolling(long polling) {
		this.polling = polling;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUnicastAddress() {
		return unicastAddress;
	}

	public void setUnicastAddress(String unicastAddress) {
		this.unicastAddress = unicastAddress;
	}

}
