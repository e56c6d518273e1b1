/*
 * Describes one screen of the app's own text: an image resource id, a line colour, a title and an
 * ordered list of AppInfoItem entries. It is built through setters and passed to another activity
 * as a Parcelable.
 */
package tv.signet.eyesync.model.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of an app screen (help, contact, info) shown by InfoActivity.
 */
public class AppInfo implements Parcelable {

	private int imageRes;
	private int lineColor;
	private String title;
	/**
	 * Created at declaration so that callers can add to getListItems directly, and so that
	 * readTypedList in the Parcel constructor has a list to fill.
	 */
	private List<AppInfoItem> listItems = new ArrayList<AppInfoItem>();

	public AppInfo() {
	}

	public AppInfo(Parcel in) {
		imageRes = in.readInt(); // 1
		lineColor = in.readInt(); // 2
		title = in.readString(); // 3
		// Fourth, to match writeTypedList's place in writeToParcel. The list is filled in place
		// through AppInfoItem.CREATOR, so it holds exactly the parcelled items, in their order.
		in.readTypedList(listItems, AppInfoItem.CREATOR); // 4
	}

	public int getImageRes() {
		return imageRes;
	}

	public void setImageRes(int imageRes) {
		this.imageRes = imageRes;
	}

	public int getLineColor() {
		return lineColor;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Never null; filled in place.
	 */
	public List<AppInfoItem> getListItems() {
		return listItems;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(imageRes); // 1
		dest.writeInt(lineColor); // 2
		dest.writeString(title); // 3
		dest.writeTypedList(listItems); // 4
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		public AppInfo createFromParcel(Parcel pc) {
			return new AppInfo(pc);
		}

		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
}
