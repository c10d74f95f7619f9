/*
 * Immutable image description with type, aspect ratio, url and placeholder flag, made Parcelable
 * for passing between components. getClosestImageSizeForWidth maps a pixel width onto the nearest
 * of the three named size labels in IMAGE_WIDTHS.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import java.util.Arrays;
import java.util.List;

public class EpgMetadataImage implements Parcelable {
    /**
     * Width-to-label table. Arrays.asList makes it fixed-size, and the lookup keeps the first
     * entry on a tie, so the order of entries matters.
     */
    public static final List<Pair<Integer, String>> IMAGE_WIDTHS = Arrays.asList(
            Pair.create(140, "small"),
            Pair.create(320, "medium"),
            Pair.create(600, "xLarge"));
    public final String type;
    public final String aspectRatio;
    public final String url;
    public final boolean placeholder;

    private EpgMetadataImage(Parcel in) {
        this.type = in.readString();
        this.aspectRatio = in.readString();
        this.url = in.readString();
        this.placeholder = in.readByte() != 0;
    }

    public EpgMetadataImage(String type, String aspectRatio, String url, boolean placeholder) {
        this.type = type;
        this.aspectRatio = aspectRatio;
        this.url = url;
        this.placeholder = placeholder;
    }

    /**
     * Picks the entry with the smallest absolute difference. Example: 400 gives differences of
     * 260, 80 and 200, so "medium"; 230 ties small and medium at 90 and keeps "small". The result
     * is never null while the table is non-empty.
     */
    public static String getClosestImageSizeForWidth(int width) {
        int minDiff = 0;
        String result = null;
        for (Pair<Integer, String> pair : IMAGE_WIDTHS) {
            int diff = Math.abs(pair.first - width);
            if (result == null || diff < minDiff) {
                minDiff = diff;
                result = pair.second;
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.aspectRatio);
        dest.writeString(this.url);
        // The flag travels as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (this.placeholder ? 1 : 0));
    }

    public static final Creator<EpgMetadataImage> CREATOR = new Creator<EpgMetadataImage>() {
        @Override
        public EpgMetadataImage createFromParcel(Parcel in) {
            return new EpgMetadataImage(in);
        }

        @Override
        public EpgMetadataImage[] newArray(int size) {
            return new EpgMetadataImage[size];
        }
    };
}
