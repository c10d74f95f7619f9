/*
 * Logo description with content type, name and link that can travel through Android Parcels as
 * well as Java serialization. writeToParcel and the Parcel constructor must keep the same field
 * order, two strings and then the serialized link, because a parcel is read back strictly in write
 * order.
 */
package privirel.ng.mediamorph.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import privirel.ng.hal.Link;

public class Logo implements Parcelable, Serializable {

    private String contentType;
    private String name;
    private Link link;

    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public Link getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.contentType);
        dest.writeString(this.name);
        dest.writeSerializable(this.link);
    }

    public Logo() {
    }

    protected Logo(Parcel in) {
        this.contentType = in.readString();
        this.name = in.readString();
        // Depends on Link being Serializable; the cast fails if a different object was written in
        // this slot.
        this.link = (Link) in.readSerializable();
    }

    /**
     * Parcelable requires this creator so that Android can rebuild Logo instances and arrays from
     * a parcel.
     */
    public static final Parcelable.Creator<Logo> CREATOR = new Parcelable.Creator<Logo>() {
        @Override
        public Logo createFromParcel(Parcel source) {
            return new Logo(source);
        }

        @Override
        public Logo[] newArray(int size) {
            return new Logo[size];
        }
    };
}
