/*
 * One image size that parcels exactly as a Thumbnail does; its own CREATOR rebuilds a Photo, and
 * the getClass check in equals keeps it unequal to a plain Thumbnail.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;

import privirel.ng.data.Thumbnail;

/**
 * One size of an image.
 */
public class Photo extends Thumbnail {

    public Photo() {
    }

    protected Photo(Parcel in) {
        super(in);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
