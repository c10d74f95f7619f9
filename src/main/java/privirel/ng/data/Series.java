/*
 * Series details of a programme carried as a Parcel: the parcel constructor reads seriesId, title,
 * season and episode in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The series of a programme: the series id and title, and the season and episode numbers (0 when
 * unknown).
 */
public class Series implements Parcelable {
    private long seriesId;
    private String title;
    private int season;
    private int episode;

    public Series() {
    }

    /**
     * A Parcel holds values without field names, so reading in another order would hand the long,
     * string and int values to the wrong fields.
     */
    protected Series(Parcel in) {
        this.seriesId = in.readLong();
        this.title = in.readString();
        this.season = in.readInt();
        this.episode = in.readInt();
    }

    public long getSeriesId() {
        return seriesId;
    }

    public String getTitle() {
        return title;
    }

    public int getSeason() {
        return season;
    }

    public int getEpisode() {
        return episode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.seriesId);
        dest.writeString(this.title);
        dest.writeInt(this.season);
        dest.writeInt(this.episode);
    }

    /**
     * Android uses this to rebuild Series objects and arrays from a Parcel.
     */
    public static final Creator<Series> CREATOR = new Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel source) {
            return new Series(source);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };
}
