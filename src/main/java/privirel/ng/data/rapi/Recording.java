/*
 * Models a recording that arrives as JSON through Gson field mappings, can be built locally from a
 * Program, and travels between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must keep exactly the same field order and encodings: nullable enums go as an
 * ordinal or -1, and the image map goes wrapped in a Bundle. Playable methods expose the recording
 * to the player and analytics. Images come from metadata images first, with a size-suffixed
 * thumbnail URL as the fallback. equals and hashCode share one field set, while lightEquals and
 * isSame compare narrower subsets.
 */
package privirel.ng.data.rapi;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.Identifiable;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.Series;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.metadata.Person;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.mediamorph.data.Watchable;

public class Recording implements Parcelable, Playable, Identifiable {

    /**
     * Mapped from the JSON key duplicate and carried through the parcel, but left out of equals
     * and hashCode.
     */
    @SerializedName("duplicate")
    private boolean isDuplicate;

    /**
     * Ordinals of both enums are written to the parcel, so reordering constants changes how
     * writeToParcel and the Parcel constructor map values.
     */
    public enum RecordingState { scheduled, finished, ongoing }

    public enum RecordingType { individual, wildcard }

    /**
     * Width-height pairs available as thumbnail suffixes; getThumbnailUrl picks the one nearest
     * the requested width.
     */
    private static final List<Pair<Integer, Integer>> THUMBNAIL_IMAGE_SIZES = Arrays.asList(Pair.create(160, 90), Pair.create(655, 368));
    /**
     * Greedy group 1 leaves group 2 as the last lowercase dot-extension at the very end, so
     * a/b.c.jpg splits into a/b.c and .jpg.
     */
    private static final Pattern THUMB_PATTERN = Pattern.compile("(.*)(\\.[a-z]+)");
    private static final String KEY_METADATA_IMAGES = "key_metadata_images";

    /**
     * Starts at 0 for instances from the no-arg constructor; the Parcel constructor can still read
     * null, since writeValue keeps nulls.
     */
    private Long folderId = 0L;

    /**
     * Serves as both getId and getContentId, as decimal text.
     */
    private long programId;
    private String name;
    private String description;
    private String channelName;
    private int channelId;

    @SerializedName("startTimeUTC")
    private Date startTime;
    @SerializedName("endTimeUTC")
    private Date endTime;
    /**
     * Whole seconds; the Program constructor divides the program duration by 1000, treating it as
     * milliseconds.
     */
    @SerializedName("duration")
    private int durationSeconds;

    @SerializedName("validToUTC")
    private Date validTo;

    @SerializedName("removalDateUTC")
    private Date removalDate;

    @SerializedName("thumbnail")
    private String thumbnailUrl;
    private String playbackUrl;

    @SerializedName("isWatched")
    private boolean watched;
    /**
     * ruleId comes from JSON recordingId and rule from recordingWildcard; the Program constructor
     * leaves both null.
     */
    @SerializedName("recordingId")
    private Long ruleId;
    @SerializedName("recordingWildcard")
    private String rule;

    @SerializedName("recordingState")
    private RecordingState state;

    @SerializedName("recordingType")
    private RecordingType type;
    private boolean encrypted = false;

    /**
     * Returned unchanged by getProgressToDisplay only while the state is ongoing.
     */
    private int progress;
    /**
     * Boxed so that null can mean no position; getProgressToDisplay treats the value as
     * milliseconds.
     */
    private Integer playPosition;

    @SerializedName("images")
    private HashMap<String, List<EpgMetadataImage>> metadataImages;

    @SerializedName("protectedItem")
    private boolean pinProtected;

    /**
     * Has no setter; it is filled by Gson under its field name or read from a parcel, and it takes
     * part in equals.
     */
    private long lastUpdated = 0;

    private List<Person> actors;
    private List<Person> directors;

    private Series series;

    public Recording() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other, or every later field is read from the wrong place.
     */
    public Recording(Parcel parcel) {
        programId = parcel.readLong();
        name = parcel.readString();
        description = parcel.readString();
        channelName = parcel.readString();
        startTime = Utility.readDate(parcel);
        endTime = Utility.readDate(parcel);
        durationSeconds = parcel.readInt();
        thumbnailUrl = parcel.readString();
        watched = Utility.readBoolean(parcel);
        playbackUrl = parcel.readString();
        folderId = (Long) parcel.readValue(Long.class.getClassLoader());
        ruleId = (Long) parcel.readValue(Long.class.getClassLoader());
        rule = parcel.readString();
        int ordinal = parcel.readInt();
        // -1 stands for a null state; any other value indexes the enum constants.
        state = ordinal == -1 ? null : RecordingState.values()[ordinal];
        encrypted = Utility.readBoolean(parcel);
        channelId = parcel.readInt();
        ordinal = parcel.readInt();
        type = ordinal != -1 ? RecordingType.values()[ordinal] : null;
        validTo = Utility.readDate(parcel);
        removalDate = Utility.readDate(parcel);
        progress = parcel.readInt();
        playPosition = (Integer) parcel.readValue(Integer.class.getClassLoader());
        // The image map is unwrapped from its Bundle by the same key writeToParcel used.
        metadataImages = (HashMap<String, List<EpgMetadataImage>>) parcel.readBundle(getClass().getClassLoader()).getSerializable(KEY_METADATA_IMAGES);
        pinProtected = Utility.readBoolean(parcel);
        isDuplicate = Utility.readBoolean(parcel);
        lastUpdated = parcel.readLong();
        // writeTypedList writes a null list as a negative length, which createTypedArrayList turns
        // back into null.
        actors = parcel.createTypedArrayList(Person.CREATOR);
        directors = parcel.createTypedArrayList(Person.CREATOR);
        series = parcel.readParcelable(Series.class.getClassLoader());
    }

    /**
     * Builds a recording for a program. A program that ended before now is finished and one
     * starting after now is scheduled; anything else, including the exact start and end instants,
     * is ongoing.
     */
    public Recording(Program program) {
        programId =  program.getProgramId();
        name = program.getName();
        description = program.getDescription();
        // A program without a channel gives a null channel name.
        channelName = program.getChannel() != null ? program.getChannel().getName() : null;
        startTime = program.getStartTime();
        endTime = program.getEndTime();
        // A program duration of 5_400_000 becomes 5400 seconds.
        durationSeconds = (int) (program.getDuration() / 1000);
        thumbnailUrl = program.getThumbnailUrl();
        watched = false;
        channelId = program.getChannelId();
        final Date currentTime = new Date();
        if (currentTime.after(program.getEndTime())) {
            state = RecordingState.finished;
        } else if (currentTime.before(program.getStartTime())) {
            state = RecordingState.scheduled;
        } else {
            state = RecordingState.ongoing;
        }
        type = RecordingType.individual;
        ruleId = null;
        rule = null;

        // Validity
        if (program instanceof PlayProgram) {
            // Play programs take their catch-up validity; others default to 365 days of 24 hours
            // after the program end.
            validTo = ((PlayProgram)program).getCatchup().getValidTo();
        } else {
            Instant f = Instant.ofEpochMilli(program.getEndTime().getTime()).plus(365, ChronoUnit.DAYS);
            validTo = new Date(f.toEpochMilli());
        }
        removalDate = null;

        encrypted = false;
        progress = 0;
        // A non-null 0 makes getProgressToDisplay yield 0 through the position branch until the
        // state is ongoing.
        playPosition = 0;
        metadataImages = null;
        pinProtected = false;
        isDuplicate = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public int getDurationInSeconds() {
        return durationSeconds;
    }

    public void setDurationInSeconds(int duration) {
        this.durationSeconds = duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Returns null without a thumbnail URL; otherwise inserts _WIDTHxHEIGHT before the extension.
     * Width 300 is 140 from 160 and 355 from 655, so thumb.jpg becomes thumb_160x90.jpg.
     */
    public String getThumbnailUrl(int width, int height) {
        // Choose the size whose width is closest to the requested width; the first of equally close sizes wins
        int minWidthDistance = 0;
        Pair<Integer, Integer> optimalImage = null;
        for (Pair<Integer, Integer> candidate : THUMBNAIL_IMAGE_SIZES) {
            int candidateWidthDistance = Math.abs(candidate.first - width);
            if (optimalImage == null || candidateWidthDistance < minWidthDistance) {
                minWidthDistance = candidateWidthDistance;
                optimalImage = candidate;
            }
        }

        // optimalImage can be null only if the size list is empty.
        if (thumbnailUrl == null || optimalImage == null) {
            return null;
        }

        int closestWidth = optimalImage.first;
        int closestHeight = optimalImage.second;
        Matcher matcher = THUMB_PATTERN.matcher(thumbnailUrl);
        if (matcher.matches()) {
            String result = matcher.group(1) + "_";
            result += closestWidth + "x" + closestHeight;
            result += matcher.group(2);
            return result;
        } else {
            // URLs without a trailing lowercase extension, such as x.jpg?a=1 or x.JPG, are
            // returned unchanged.
            return thumbnailUrl;
        }
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Date getRemovalDate() {
        return removalDate;
    }

    public void setRemovalDate(Date removalDate) {
        this.removalDate = removalDate;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public RecordingState getState() {
        return state;
    }

    public void setState(RecordingState state) {
        this.state = state;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    @Override
    public String getId() {
        return Long.toString(programId);
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isWildcard() {
        // Null-safe, so a recording without a type is not a wildcard.
        return type != null && type.equals(RecordingType.wildcard);
    }

    public RecordingType getType() {
        return type;
    }

    public void setType(RecordingType type) {
        this.type = type;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public boolean isPinProtected() {
        return pinProtected;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public void setPinProtected(boolean pinProtected) {
        this.pinProtected = pinProtected;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public String getContentId() {
        return Long.toString(programId);
    }

    @Override
    public String getContentName() {
        return name;
    }

    @Override
    public String getContentDescription() {
        return description;
    }

    @Override
    public String getContentUrl() {
        return playbackUrl;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.RECORDING;
    }

    @Override
    public boolean canBePlayed() {
        return true;
    }

    @Override
    public String getSourceType() {
        return Watchable.SOURCE_TYPE_PRIVIREL_PROGRAM;
    }

    @Override
    public String getPlayerAnalyticsContentId() {
        return getContentId();
    }

    @Override
    public String getPlayerAnalyticsContentName() {
        // Appends the formatted start time, so recordings sharing a name are told apart by when
        // they started.
        return getName() + " (" + DateFormatter.formatPlayerAnalyticsTime(startTime) + ")";
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo() {
        return null;
    }

    @Override
    public Integer getEpisodeNumber() {
        return null;
    }

    @Override
    public Integer getSeasonNumber() {
        return null;
    }

    @Override
    public void setSvodCategoryId(Long svodCategoryId) {
    }

    @Override
    public Long getSvodCategoryId() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsStreamType() {
        return "netpvr";
    }

    @Override
    public String getPinProtectedImageUrl(int width, int height) {
        // Locked items show a bundled lock drawable URI in place of any artwork.
        return pinProtected ? "android.resource://com.welvofen.privirel/drawable/vod_lock" : getImageUrl(width, height);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Integer getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(Integer playPosition) {
        this.playPosition = playPosition;
    }

    /**
     * Ongoing recordings show the stored progress. Others take playPosition in milliseconds over
     * the duration as a percentage capped at 100: 1_800_000 ms of a 3600 s recording gives 50.
     * With durationSeconds 0, float division gives Infinity or NaN, which the int cast and cap
     * turn into 100 or 0.
     */
    public int getProgressToDisplay() {
        return (state == RecordingState.ongoing) ? progress :
                (playPosition != null) ? Math.min((int) (playPosition / 1000.0f / durationSeconds * 100), 100) : 0;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantId() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantName() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsSubPropertyId() {
        // Looks up the channel through the application singleton's channel manager at call time,
        // and returns null when that lookup gives null.
        Channel channelData = PrivirelApplication.getInstance().getChannelManager().getChannelData(getChannelId(), null);
        return channelData != null ? channelData.getName() + " (" + channelData.getChannelId() + ")" : null;
    }

    @Override
    public boolean hasNextEpisode() {
        return false;
    }

    @Override
    public String getImageUrl(int width, int height) {
        // Passes Program.chooseMetadataImage one preferred size derived from the width, plus
        // poster and widescreen; when it returns null, falls back to the size-suffixed thumbnail.
        ArrayList<String> preferredAspectRatios = new ArrayList<>();
        preferredAspectRatios.add(EpgMetadataImage.getClosestImageSizeForWidth(width));
        EpgMetadataImage image = Program.chooseMetadataImage(metadataImages, preferredAspectRatios,
                "poster",
                "widescreen");
        return image != null ? image.url : getThumbnailUrl(width, height);
    }

    public HashMap<String, List<EpgMetadataImage>> getMetadataImages() {
        return metadataImages;
    }

    public void setMetadataImages(HashMap<String, List<EpgMetadataImage>> metadataImages) {
        this.metadataImages = metadataImages;
    }

    public List<Person> getActors() {
        // A null list, as from JSON without the key, comes back as an immutable empty list.
        return actors == null ? Collections.emptyList() : actors;
    }

    public List<Person> getDirectors() {
        return directors == null ? Collections.emptyList() : directors;
    }

    public Series getSeries() {
        return series;
    }

    @Override
    public String toString() {
        return "RestRecording[" +
                "id=" + programId +
                ", name=" + name +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", duration=" + durationSeconds +
                ", watched=" + watched +
                ", channelName=" + channelName +
                ", description=" + description +
                ", thumbnailUrl=" + thumbnailUrl +
                ", playbackUrl=" + playbackUrl +
                ", state=" + state +
                ", type=" + type +
                ", encrypted=" + encrypted +
                ", channelId=" + channelId +
                ", folderId=" + folderId +
                ", rule=" + rule +
                ", ruleId=" + ruleId +
                ", validTo=" + validTo +
                ", progress=" + progress +
                ", playPosition=" + playPosition +
                ", pinProtected=" + pinProtected +
                "isDuplicate=" + isDuplicate +
                ']';
    }

    /**
     * Requires the exact class, so a subclass instance never equals a Recording. Compares ids,
     * schedule, state, rule, folder, validity and lastUpdated, but not description, URLs,
     * progress, position, images, protection or people.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (obj.getClass() != Recording.class) {
            return false;
        }

        Recording compare = (Recording) obj;

        return (programId == compare.programId)
                && (watched == compare.watched)
                && (durationSeconds == compare.durationSeconds)
                && (state == compare.state)
                && Utility.equals(folderId, compare.folderId)
                && Utility.equals(startTime, compare.startTime)
                && Utility.equals(name, compare.name)
                && Utility.equals(channelId, compare.channelId)
                && Utility.equals(ruleId, compare.ruleId)
                && Utility.equals(name, compare.name)
                && Utility.equals(rule, compare.rule)
                && (type == compare.type)
                && Utility.equals(validTo, compare.validTo)
                && Utility.equals(lastUpdated, compare.lastUpdated);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal recordings get equal hashes.
        return Objects.hash(programId, watched, durationSeconds, state, folderId, startTime, name,
                channelId, ruleId, rule, type, validTo, lastUpdated);
    }

    /**
     * Matches on id, watched flag and state alone, so changes to times, rule or folder are not
     * seen.
     */
    public boolean lightEquals(Recording recording) {
        return (programId == recording.programId)
                && (watched == recording.watched)
                && (state == recording.state);
    }

    /**
     * Like lightEquals, but also requires the same rule id.
     */
    public boolean isSame(Recording recording) {
        return (programId == recording.programId)
                && (watched == recording.watched)
                && Utility.equals(state, recording.state)
                && Utility.equals(ruleId, recording.ruleId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(programId);
        out.writeString(name);
        out.writeString(description);
        out.writeString(channelName);
        Utility.writeDate(startTime, out);
        Utility.writeDate(endTime, out);
        out.writeInt(durationSeconds);
        out.writeString(thumbnailUrl);
        Utility.writeBoolean(watched, out);
        out.writeString(playbackUrl);
        out.writeValue(folderId);
        out.writeValue(ruleId);
        out.writeString(rule);
        out.writeInt(state == null ? -1 : state.ordinal());
        Utility.writeBoolean(encrypted, out);
        out.writeInt(channelId);
        out.writeInt(type != null ? type.ordinal() : -1);
        Utility.writeDate(validTo, out);
        Utility.writeDate(removalDate, out);
        out.writeInt(progress);
        out.writeValue(playPosition);
        // The Bundle carries the map through putSerializable, so the map and its image lists must
        // be Serializable at runtime.
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_METADATA_IMAGES, metadataImages);
        out.writeBundle(bundle);
        Utility.writeBoolean(pinProtected, out);
        Utility.writeBoolean(isDuplicate, out);
        out.writeLong(lastUpdated);
        out.writeTypedList(actors);
        out.writeTypedList(directors);
        out.writeParcelable(series, 0);
    }

    /**
     * Required by Parcelable; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Recording> CREATOR = new Parcelable.Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel in) {
            return new Recording(in);
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };
}
