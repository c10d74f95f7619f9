/*
 * An image held as a list of Photo sizes, parcelled and compared by that list.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * An image in the sizes given as its photos.
 */
public class RoviImage implements Parcelable {
    private List<Photo> photos;

    public RoviImage() {
    }

    protected RoviImage(Parcel in) {
        // Each list element is rebuilt through Photo.CREATOR, matching writeTypedList, which
        // writes every photo with its own writeToParcel.
        this.photos = in.createTypedArrayList(Photo.CREATOR);
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RoviImage that = (RoviImage) o;
        // List equality is ordered and element by element, so two images with the same photos in
        // another order are not equal.
        return java.util.Objects.equals(photos, that.photos);
    }

    @Override
    public int hashCode() {
        // Hashes the list itself, so images that are equal under equals hash alike.
        return java.util.Objects.hash(photos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.photos);
    }

    public static final Creator<RoviImage> CREATOR = new Creator<RoviImage>() {
        @Override
        public RoviImage createFromParcel(Parcel source) {
            return new RoviImage(source);
        }

        @Override
        public RoviImage[] newArray(int size) {
            return new RoviImage[size];
        }
    };
}
