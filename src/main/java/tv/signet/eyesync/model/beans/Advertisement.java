/*
 * Holds one advertisement as Gson fills it from the keys Image1, Image2 and Url, and carries it
 * between Android components as a Parcelable that writes and reads the same three strings.
 */
package tv.signet.eyesync.model.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One advertisement: two images shown in turn and the URL that a tap opens.
 */
public class Advertisement implements Parcelable {

	@SerializedName("Image1")
	private String image1;

	@SerializedName("Image2")
	private String image2;

	@SerializedName("Url")
	private String url;

	public Advertisement() {
	}

	/**
	 * Reads the strings in the order writeToParcel writes them. A Parcel carries only the values
	 * and no field names, so swapping two reads would put the values in the wrong fields without
	 * any error.
	 */
	public Advertisement(Parcel in) {
		image1 = in.readString(); // 1
		image2 = in.readString(); // 2
		url = in.readString(); // 3
	}

	public String getImage1() {
		return image1;
	}

	public String getImage2() {
		return image2;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(image1); // 1
		dest.writeString(image2); // 2
		dest.writeString(url); // 3
	}

	public static final Parcelable.Creator<Advertisement> CREATOR = new Parcelable.Creator<Advertisement>() {
		public Advertisement createFromParcel(Parcel pc) {
			return new Advertisement(pc);
		}

		public Advertisement[] newArray(int size) {
			return new Advertisement[size];
		}
	};
}
