/*
 * Holds a program from a popular-programs response on top of RestProgram, filled by Gson, which
 * maps the JSON key serviceName to the channel name. Start time, end time and duration arrive in
 * seconds, and the getters turn them into milliseconds. Images come as a nested poster object
 * whose widescreen map is keyed by size name. chooseImage picks a URL from an ordered list of
 * preferred keys and falls back to any non-empty URL; chooseMetadataImage wraps that URL in an
 * EpgMetadataImage. writeToParcel and the Parcel constructor share one fixed field order that
 * includes the inherited fields, storing enums as ordinals with -1 for null.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.metadata.Person;
import privirel.ng.data.rapi.Recording;

public class PopularProgram extends RestProgram {
    private static final String KEY_COVERS = "key_covers";
    private static final String KEY_METADATA_IMAGES = "key_metadata_images";

    /**
     * Gson fills this from the JSON key serviceName rather than from the field name.
     */
    @SerializedName("serviceName")
    private String channelName;
    private List<Person> directors;
    private boolean isWatched;
    private boolean isEncrypted;
    private String showType;
    private String showTypeShort;
    private long programId;
    /**
     * startTime and endTime are seconds since the epoch; the millisecond getters scale them by
     * 1000.
     */
    private long startTime;
    private long endTime;
    /**
     * Duration in seconds.
     */
    private int duration;
    /**
     * Images is Serializable so the whole nested poster structure can be parceled with one
     * writeSerializable call.
     */
    private ImagesObject images;

    @Override
    public long getDuration() {
        // Converts seconds to milliseconds; for example, a duration of 3600 gives 3600000.
        return duration * 1000;
    }

    public boolean isWatched() {
        return isWatched;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public String getShowType() {
        return showType;
    }

    public String getShowTypeShort() {
        return showTypeShort;
    }

    @Override
    public long getStartTimeMillis() {
        // The seconds value is multiplied as a long, so 90 gives 90000.
        return startTime * 1000L;
    }


    /**
     * @return end time in milliseconds from the start of epoch
     */
    @Override
    public long getEndTimeMillis() {
        return endTime * 1000L;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getThumbnailUrl(int width, int height) {
        // Not supported
        return null;
    }

    @Override
    public String chooseImage(List<String> coverSizeOptions) {
        String url = null;
        // Without an images object or a poster the method returns null at once, and the fallback
        // is never tried.
        if (this.images != null && this.images.poster != null) {
            if (this.images.poster.widescreenUrls != null) {
                // The first preferred key present in the widescreen map wins. If that key maps to
                // null, url stays null and the fallback below runs.
                for (String coverSizeKey : coverSizeOptions) {
                    if (this.images.poster.widescreenUrls.containsKey(coverSizeKey)) {
                        url = this.images.poster.widescreenUrls.get(coverSizeKey);
                        break;
                    }
                }
            }

            if (url == null) {
                url = chooseAnyImage();
            }
        }

        return url;
    }

    /**
     * Walks the widescreen map's values in the map's own iteration order and returns the first URL
     * that Utility.isEmpty does not report as empty, ignoring size preference.
     */
    private String chooseAnyImage() {
        Collection<String> urls = null;
        if (this.images != null && this.images.poster != null) {
            if (this.images.poster.widescreenUrls != null) {
                urls = this.images.poster.widescreenUrls.values();
            }
        }

        if (urls != null) {
            for (String url : urls) {
                // Return first url
                if (!Utility.isEmpty(url)) {
                    return url;
                }
            }
        }

        return null;
    }

    @Override
    public EpgMetadataImage chooseMetadataImage(List<String> orderedSizeOptions, String type, String aspectRatio) {
        String url = chooseImage(orderedSizeOptions);
        // Builds the image from the URL chosen by chooseImage and the requested type. The size
        // options are matched against widescreen keys, aspectRatio is not used, and a null URL
        // gives a null result.
        return url != null ? new EpgMetadataImage(type, null, url, false) : null;
    }

    public String getChannelName() {
        return channelName;
    }

    public List<Person> getDirectors() {
        return directors;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order and encoding here must match the Parcel constructor exactly. Enums go
        // out as their ordinal, or -1 for null, so both sides must see the same enum declaration
        // order.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.duration);
        dest.writeString(this.description);
        dest.writeInt(this.channelId);
        dest.writeParcelable(this.recording, 0);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeTypedList(this.genres);
        dest.writeSerializable(this.images);
        dest.writeParcelable(this.series, 0);
        dest.writeValue(this.starRating);
        dest.writeValue(this.imdbRating);
        dest.writeStringList(this.contentRating);
        dest.writeString(this.ageLimit);
        dest.writeString(this.channelName);
        dest.writeByte(this.isWatched ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isEncrypted ? (byte) 1 : (byte) 0);
        dest.writeString(this.showType);
        dest.writeString(this.showTypeShort);
        dest.writeLong(this.programId);
        dest.writeTypedList(this.directors);
    }

    public PopularProgram() {
    }

    protected PopularProgram(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        int tmpStatus = in.readInt();
        // Maps -1 back to null; any other value indexes ProgramStatus.values() by ordinal.
        this.status = tmpStatus == -1 ? null : ProgramStatus.values()[tmpStatus];
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.duration = in.readInt();
        this.description = in.readString();
        this.channelId = in.readInt();
        this.recording = (Recording) in.readParcelable(Recording.class.getClassLoader());
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : RestProgram.Type.values()[tmpType];
        this.genres = in.createTypedArrayList(Genre.CREATOR);
        // The poster map travels inside the Serializable images object, so a cast back is needed.
        this.images = (ImagesObject) in.readSerializable();
        this.series = in.readParcelable(Series.class.getClassLoader());
        // readValue returns the boxed value writeValue stored, including null, so an absent rating
        // stays null.
        this.starRating = (Float)in.readValue(null);
        this.imdbRating = (Float)in.readValue(null);
        this.contentRating = in.createStringArrayList();
        this.ageLimit = in.readString();
        this.channelName = in.readString();
        this.isWatched = in.readByte() != 0;
        this.isEncrypted = in.readByte() != 0;
        this.showType = in.readString();
        this.showTypeShort = in.readString();
        this.programId = in.readLong();
        this.directors = in.createTypedArrayList(Person.CREATOR);
    }

    /**
     * Gson target for the images JSON object, which holds one poster entry.
     */
    private static class ImagesObject implements Serializable {
        private Poster poster;

        public Poster getPoster() {
            return this.poster;
        }
    }

    private static class Poster implements Serializable {
        /**
         * Gson reads the size-to-URL map from the JSON key widescreen.
         */
        @SerializedName("widescreen")
        private Map<String, String> widescreenUrls;

        public Map<String, String> getWidescreenUrls() {
            return this.widescreenUrls;
        }
    }


    /**
     * Android uses this to rebuild instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PopularProgram> CREATOR = new Parcelable.Creator<PopularProgram>() {
        @Override
        public PopularProgram createFromParcel(Parcel source) {
            return new PopularProgram(source);
        }

        @Override
        public PopularProgram[] newArray(int size) {
            return new PopularProgram[size];
        }
    };
}
