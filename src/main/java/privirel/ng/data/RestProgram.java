/*
 * Abstract base for a broadcast programme that parcels, reminds and identifies itself by a numeric
 * id. Subclasses supply the start and end in milliseconds, the duration and image choice. This
 * class caches Date views of those times lazily and derives the reported type, live state,
 * ordering by start time, and equality and hashing by id. Gson alternate names let several JSON
 * shapes fill the same fields.
 */
package privirel.ng.data;

import android.os.Parcelable;

import com.welvofen.privirel.ng.model.Identifiable;
import com.welvofen.privirel.ng.model.Remindable;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;

public abstract class RestProgram implements Parcelable, Remindable, Identifiable {
    public enum Type {
        series,
        movie,
        other
    }

    public enum ProgramStatus {
        past,
        live,
        upcoming
    }

    protected long id;
    protected String name;
    /**
     * Either the JSON key serviceId or channelId fills this field.
     */
    @SerializedName(value = "serviceId", alternate = { "channelId" })
    protected int channelId;
    @SerializedName(value = "description", alternate = { "shortDescription" })
    protected String description;
    protected Date startTimeDate;
    protected Date endTimeDate;
    protected Type type;
    protected Series series;
    protected Float starRating;
    protected List<Genre> genres;
    protected String ageLimit;
    protected Float imdbRating;
    protected ProgramStatus status;
    @SerializedName(value = "metadataId", alternate = { "metadataProgramId" })
    protected long metadataId;
    /**
     * Any of the three JSON spellings fills this list.
     */
    @SerializedName(value = "content_rating", alternate = {"contentRating", "contentRatings"})
    protected ArrayList<String> contentRating;

    protected Recording recording;

    public long getProgramId() {
        return id;
    }

    public void setProgramId(long aId) {
        id = aId;
    }

    @Override
    public String getId() {
        // The string id is the decimal form of the numeric id, so 42 becomes "42".
        return Long.toString(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProgramStatus getStatus() {
        return status;
    }

    public void setStatus(ProgramStatus aStatus) {
        status = aStatus;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aShortText) {
        description = aShortText;
    }

    /**
     * {@inheritDoc}
     *
     * @return start time of the program recording
     */
    @Override
    public Date getStartTime() {
        // On the first call the date is built from the subclass millis and stored. Later calls
        // return the stored date even if the millis change, and setStartTime(null) makes the next
        // call derive it again. As a result, this getter never returns null.
        if (startTimeDate == null) {
            startTimeDate = new Date(getStartTimeMillis());
        }

        return startTimeDate;
    }

    public void setStartTime(Date startTime) {
        this.startTimeDate = startTime;
    }

    /**
     * {@inheritDoc}
     *
     * @return end time of the program recording
     */
    @Override
    public Date getEndTime() {
        // This uses the same lazy cache as the start time, fed by getEndTimeMillis.
        if (endTimeDate == null) {
            endTimeDate = new Date(getEndTimeMillis());
        }

        return endTimeDate;
    }

    public void setEndTime(Date endTime) {
        this.endTimeDate = endTime;
    }

    public Type getType() {
        Type responseType = type;
        // A stored type of other with a series attached is reported as series, but the field
        // itself is not changed. A null type is returned as null.
        if (type == Type.other) {
            if (series != null) {
                responseType = Type.series;
            }
        }
        return responseType;
    }

    public List<Genre> getGenres() {
        // Callers get an empty list instead of null, so they can iterate without a check.
        return genres == null ? Collections.<Genre>emptyList() : genres;
    }

    public Series getSeries() {
        return series;
    }

    public Float getStarRating() {
        return starRating;
    }

    public String getAgeLimit() {
        return ageLimit;
    }

    public List<String> getContentRating() {
        return contentRating;
    }

    public Float getImdbRating() {
        return imdbRating;
    }

    public boolean isOngoing() {
        long now = System.currentTimeMillis();
        // The start is inclusive and the end exclusive. With a start of 1000 and an end of 2000,
        // now = 1000 is ongoing and now = 2000 is not. Because isEnded uses a strict comparison,
        // at exactly 2000 the programme is neither ongoing nor ended.
        return getStartTimeMillis() <= now && getEndTimeMillis() > now;
    }

    public boolean isEnded() {
        long now = System.currentTimeMillis();
        return getEndTimeMillis() < now;
    }

    @Override
    public int compareTo(Remindable another) {
        // Orders by start time. Both sides use getStartTime, so lazily derived values compare the
        // same as set ones. An item without a start time sorts after this one.
        if (another.getStartTime() == null) {
            return -1;
        }
        return getStartTime().compareTo(another.getStartTime());
    }

    /**
     * @return start time of the program in milliseconds since January 1, 1970, 00:00:00 UTC
     */
    public abstract long getStartTimeMillis();

    /**
     * @return end time of the program in milliseconds since January 1, 1970, 00:00:00 UTC
     */
    public abstract long getEndTimeMillis();

    /**
     * @return duration of the program
     */
    public abstract long getDuration();

    @Override
    public int hashCode() {
        // The hash is the id cut to an int, which matches equals comparing ids. Ids that differ by
        // a multiple of 2^32 share a hash.
        return (int) id;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (object == null) {
            return false;
        } else if (object.getClass() != this.getClass()) {
            // Only the exact runtime class counts, so two different subclasses with the same id
            // are not equal.
            return false;
        } else {
            return ((RestProgram) object).id == id;
        }
    }

    /**
     * @return thumbnail image url for the given size
     */
    public abstract String getThumbnailUrl(int width, int height);

    public abstract EpgMetadataImage chooseMetadataImage(List<String> imgTypes, String minAspect, String maxAspect);

    public abstract String chooseImage(List<String> imgTypes);

    public long getMetadataId() {
        return metadataId;
    }

    public Recording getRecording() {
        return recording;
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    /**
     * Orders Programs by ascending end time from getEndTime.
     */
    public static class EndTimeComparator implements Comparator<Program> {
        @Override
        public int compare(Program lhs, Program rhs) {
            return lhs.getEndTime().compareTo(rhs.getEndTime());
        }
    }
}
