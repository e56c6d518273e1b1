/*
 * Carries three heading labels, three info fields and an image reference. Gson reads them from
 * JSON keys that start with a capital letter, and Android components pass the object to one
 * another as a Parcelable. Every field is a String, so writeToParcel and readFromParcel handle
 * seven strings in one fixed order. Changing the order in one method without the other shifts
 * every later value into the wrong field.
 */
package tv.signet.eyesync.model.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Information implements Parcelable {

	@SerializedName("HeadingLabel1")
	private String headingLabel1;

	@SerializedName("HeadingLabel2")
	private String headingLabel2;

	@SerializedName("HeadingLabel3")
	private String headingLabel3;

	@SerializedName("InfoField1")
	private String infoField1;

	@SerializedName("InfoField2")
	private String infoField2;

	@SerializedName("InfoField3")
	private String infoField3;

	@SerializedName("InfoImage")
	private String infoImage;

	/**
	 * Used by Gson; every field starts null.
	 */
	public Information() {
	}

	/**
	 * Entry point for CREATOR.
	 */
	public Information(Parcel in) {
		readFromParcel(in);
	}

	public String getHeadingLabel1() {
		return headingLabel1;
	}

	public void setHeadingLabel1(String headingLabel1) {
		this.headingLabel1 = headingLabel1;
	}

	public String getHeadingLabel2() {
		return headingLabel2;
	}

	public void setHeadingLabel2(String headingLabel2) {
		this.headingLabel2 = headingLabel2;
	}

	public String getHeadingLabel3() {
		return headingLabel3;
	}

	public void setHeadingLabel3(String headingLabel3) {
		this.headingLabel3 = headingLabel3;
	}

	public String getInfoField1() {
		return infoField1;
	}

	public void setInfoField1(String infoField1) {
		this.infoField1 = infoField1;
	}

	public String getInfoField2() {
		return infoField2;
	}

	public void setInfoField2(String infoField2) {
		this.infoField2 = infoField2;
	}

	public String getInfoField3() {
		return infoField3;
	}

	public void setInfoField3(String infoField3) {
		this.infoField3 = infoField3;
	}

	public String getInfoImage() {
		return infoImage;
	}

	public void setInfoImage(String infoImage) {
		this.infoImage = infoImage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The numbered order defines the parcel layout and must match readFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(headingLabel1); // 1
		dest.writeString(headingLabel2); // 2
		dest.writeString(headingLabel3); // 3
		dest.writeString(infoField1); // 4
		dest.writeString(infoField2); // 5
		dest.writeString(infoField3); // 6
		dest.writeString(infoImage); // 7

	}

	public void readFromParcel(Parcel in) {
		headingLabel1 = in.readString(); // 1
		headingLabel2 = in.readString(); // 2
		headingLabel3 = in.readString(); // 3
		infoField1 = in.readString(); // 4
		infoField2 = in.readString(); // 5
		infoField3 = in.readString(); // 6
		infoImage = in.readString(); // 7
	}

	/**
	 * Android reads this static field to recreate Information objects from a Parcel.
	 */
	public static final Parcelable.Creator<Information> CREATOR = new Parcelable.Creator<Information>() {
		public Information createFromParcel(Parcel pc) {
			return new Information(pc);
		}

		public Information[] newArray(int size) {
			return new Information[size];
		}
	};
}
