/*
 * An image size and URL that can be parcelled and compared by value; ChannelLogo and Photo extend
 * it and reuse its parcel layout through super(in). The parcel constructor reads width, height and
 * url in the order writeToParcel writes them.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * An image in one size (width and height in pixels).
 */
public class Thumbnail implements Parcelable {
    private int width;
    private int height;
    private String url;

    public Thumbnail() {
    }

    protected Thumbnail(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.url = in.readString();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a Photo or ChannelLogo never
        // equals a plain Thumbnail or each other, even with identical width, height and url.
        if (o == null || getClass() != o.getClass()) return false;
        Thumbnail that = (Thumbnail) o;
        return width == that.width && height == that.height && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal thumbnails hash alike; a null url
        // is allowed in both.
        return Objects.hash(width, height, url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.url);
    }

    public static final Creator<Thumbnail> CREATOR = new Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel source) {
            return new Thumbnail(source);
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };
}
