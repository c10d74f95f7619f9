/*
 * Banner text with a list of thumbnails, parcelled as the description string followed by a typed
 * Thumbnail list.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Thumbnail;

public class PlayBanner implements Parcelable {

	private String description;

	private List<Thumbnail> images;

	/**
	 * Starts with an empty description and an empty mutable list, so a new banner's getters return
	 * non-null values.
	 */
	public PlayBanner() {
		description = "";
		images = new ArrayList<Thumbnail>();
	}

	public String getDescription() {
		return description;
	}

	public List<Thumbnail> getImages() {
		return images;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.description);
		dest.writeTypedList(this.images);
	}

	/**
	 * Reads the description and then the images, matching writeToParcel; the list is rebuilt
	 * element by element through Thumbnail.CREATOR.
	 */
	protected PlayBanner(Parcel in) {
		this.description = in.readString();
		this.images = in.createTypedArrayList(Thumbnail.CREATOR);
	}

	public static final Parcelable.Creator<PlayBanner> CREATOR = new Parcelable.Creator<PlayBanner>() {
		public PlayBanner createFromParcel(Parcel source) {
			return new PlayBanner(source);
		}

		public PlayBanner[] newArray(int size) {
			return new PlayBanner[size];
		}
	};
}
