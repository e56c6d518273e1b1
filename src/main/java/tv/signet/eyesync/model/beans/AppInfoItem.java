/*
 * Pairs a heading with its body text for one entry of an AppInfo screen, and writes both strings
 * through a Parcel and reads them back, title first.
 */
package tv.signet.eyesync.model.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One titled text of an AppInfo screen.
 */
public class AppInfoItem implements Parcelable {

	private String title;
	private String text;

	public AppInfoItem() {
	}

	/**
	 * Must read in writeToParcel's order, title then text. Both are strings, so a different order
	 * would swap them and raise no error.
	 */
	public AppInfoItem(Parcel in) {
		title = in.readString(); // 1
		text = in.readString(); // 2
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title); // 1
		dest.writeString(text); // 2
	}

	public static final Parcelable.Creator<AppInfoItem> CREATOR = new Parcelable.Creator<AppInfoItem>() {
		public AppInfoItem createFromParcel(Parcel pc) {
			return new AppInfoItem(pc);
		}

		public AppInfoItem[] newArray(int size) {
			return new AppInfoItem[size];
		}
	};
}
