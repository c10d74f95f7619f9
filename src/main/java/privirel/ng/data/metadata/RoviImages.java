/*
 * Holds an optional portrait RoviImage and an optional landscape RoviImage, and passes them
 * through a Parcel as nested Parcelables.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

public class RoviImages implements Parcelable {
    private RoviImage portraitImage;
    private RoviImage landscapeImage;

    public RoviImage getPortraitImage() {
        return portraitImage;
    }

    public void setPortraitImage(RoviImage portraitImage) {
        this.portraitImage = portraitImage;
    }

    public RoviImage getLandscapeImage() {
        return landscapeImage;
    }

    public void setLandscapeImage(RoviImage landscapeImage) {
        this.landscapeImage = landscapeImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each object's class name before its content, so either image may
        // be null and reads back as null.
        dest.writeParcelable(this.portraitImage, flags);
        dest.writeParcelable(this.landscapeImage, flags);
    }

    public RoviImages() {
    }

    protected RoviImages(Parcel in) {
        // Reads must follow the write order, portrait then landscape; the RoviImage class loader
        // lets the Parcel find that class when reading it back.
        this.portraitImage = in.readParcelable(RoviImage.class.getClassLoader());
        this.landscapeImage = in.readParcelable(RoviImage.class.getClassLoader());
    }

    public static final Parcelable.Creator<RoviImages> CREATOR = new Parcelable.Creator<RoviImages>() {
        @Override
        public RoviImages createFromParcel(Parcel source) {
            return new RoviImages(source);
        }

        @Override
        public RoviImages[] newArray(int size) {
            return new RoviImages[size];
        }
    };
}
