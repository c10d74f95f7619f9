/*
 * Series entry in the play catalogue, exposed as a PlayItem whose type is always series, with
 * counts, start year, latest program date, genres and images. It is parcelled field by field, with
 * a null latestProgram written as -1, and the Parcel constructor reads the fields back in the same
 * order. Equality compares every field, while the hash uses only the id.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import privirel.ng.data.Genre;
import privirel.ng.data.RestProgram;
import privirel.ng.data.metadata.RoviImage;

public class PlaySeries implements PlayItem {

    /**
     * Returned as the play item id.
     */
    private long id;

    private int programCount;

    private String title;

    /**
     * Date of the most recent program; it may be null, which is encoded as -1 when parcelled.
     */
    private Date latestProgram;

    private int startYear;

    private int seasonCount;

    private String description;

    private List<Genre> genres;

    private RoviImage backgroundImage;

    private RoviImage coverImage;

    @Override
    public long getPlayItemId() {
        return id;
    }

    public int getProgramCount() {
        return programCount;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Date getLatestProgram() {
        return latestProgram;
    }

    public int getStartYear() {
        return startYear;
    }

    public int getSeasonCount() {
        return seasonCount;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<Genre> getGenres() {
        return genres;
    }

    @Override
    public RoviImage getBackgroundImage() {
        return backgroundImage;
    }

    @Override
    public RoviImage getCoverImage() {
        return coverImage;
    }

    @Override
    public RestProgram.Type getType() {
        return RestProgram.Type.series;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.programCount);
        dest.writeString(this.title);
        // -1 stands for a null date; the constructor maps it back to null.
        dest.writeLong(this.latestProgram != null ? this.latestProgram.getTime() : -1);
        dest.writeInt(this.startYear);
        dest.writeInt(this.seasonCount);
        dest.writeString(this.description);
        // Read back with Genre.CREATOR, so every element is recreated as a Genre instance built by
        // that creator.
        dest.writeTypedList(this.genres);
        dest.writeParcelable(this.backgroundImage, flags);
        dest.writeParcelable(this.coverImage, flags);
    }

    public PlaySeries() {
    }

    /**
     * Reads in the same order writeToParcel writes: id, programCount, title, latestProgram,
     * startYear, seasonCount, description, genres, then the two images; any reordering on one side
     * shifts every later value.
     */
    protected PlaySeries(Parcel in) {
        this.id = in.readLong();
        this.programCount = in.readInt();
        this.title = in.readString();
        long tmpLatestProgram = in.readLong();
        this.latestProgram = tmpLatestProgram == -1 ? null : new Date(tmpLatestProgram);
        this.startYear = in.readInt();
        this.seasonCount = in.readInt();
        this.description = in.readString();
        this.genres = in.createTypedArrayList(Genre.CREATOR);
        this.backgroundImage = in.readParcelable(RoviImage.class.getClassLoader());
        this.coverImage = in.readParcelable(RoviImage.class.getClassLoader());
    }

    public static final Parcelable.Creator<PlaySeries> CREATOR = new Parcelable.Creator<PlaySeries>() {
        public PlaySeries createFromParcel(Parcel source) {
            return new PlaySeries(source);
        }

        public PlaySeries[] newArray(int size) {
            return new PlaySeries[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so an object of any other class,
        // subclasses included, is never equal to a PlaySeries.
        if (o == null || getClass() != o.getClass()) return false;
        PlaySeries that = (PlaySeries) o;
        return id == that.id &&
                programCount == that.programCount &&
                startYear == that.startYear &&
                seasonCount == that.seasonCount &&
                Objects.equals(title, that.title) &&
                Objects.equals(latestProgram, that.latestProgram) &&
                Objects.equals(description, that.description) &&
                Objects.equals(genres, that.genres) &&
                Objects.equals(backgroundImage, that.backgroundImage) &&
                Objects.equals(coverImage, that.coverImage);
    }

    @Override
    public int hashCode() {
        // Hashing only the id agrees with equals, since equal series always share an id; series
        // that share an id but differ elsewhere simply get the same hash.
        return Objects.hash(id);
    }
}
