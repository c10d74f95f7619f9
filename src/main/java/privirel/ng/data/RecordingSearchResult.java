/*
 * Holds one recording hit from a search response, adding the channel, watched flag, folder, UTC
 * start time and an image map to the fields it inherits from SearchResult. Gson fills the fields,
 * and convertToRecording turns the hit into a Recording by copying both inherited and local
 * values.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Watchable;

/**
 * RecordingSearchResult extends the SearchResult object and adds recording info on top of that
 */
public class RecordingSearchResult extends SearchResult {
    private int channelId;
    private boolean isWatched;
    private long folderId;
    private Date startTimeUTC;
    /**
     * The JSON key "images" fills this map, which holds a list of EPG metadata images under each
     * string key.
     */
    @SerializedName("images")
    private HashMap<String, List<EpgMetadataImage>> metadataImages;

    private Watchable watchableItem;

    public RecordingSearchResult() { }

    public boolean isWatched() {
        return isWatched;
    }

    public void setWatched(boolean isWatched) {
        this.isWatched = isWatched;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public Date getStartTimeUTC() {
        return startTimeUTC;
    }

    public void setStartTimeUTC(Date startTimeUTC) {
        this.startTimeUTC = startTimeUTC;
    }

    public HashMap<String, List<EpgMetadataImage>> getMetadataImages() {
        return metadataImages;
    }

    public void setMetadataImages(
            HashMap<String, List<EpgMetadataImage>> metadataImages) {
        this.metadataImages = metadataImages;
    }

    public Watchable getWatchableItem() {
        return watchableItem;
    }

	/**
     * Converts this search result to a finished Recording instance
     */
    public Recording convertToRecording() {
        // Every Recording built here is marked finished and individual, whatever the hit held.
        Recording recording = new Recording();

        recording.setProgramId(id);
        recording.setName(title);
        recording.setStartTime(startTimeUTC);

        // The end time is the start plus the duration in seconds, so a start of 10:00:00 UTC with
        // a duration of 5400 gives an end of 11:30:00. The 1000L factor keeps the product in long
        // arithmetic. A null startTimeUTC throws NullPointerException here, so it must be set
        // first.
        recording.setEndTime(new Date(startTimeUTC.getTime() + duration*1000L));

        // The cast to int drops any high bits if the duration does not fit in an int.
        recording.setDurationInSeconds((int)duration);
        recording.setChannelId(channelId);
        recording.setWatched(isWatched);
        recording.setDescription(description);
        recording.setFolderId(folderId);
        recording.setThumbnailUrl(imageUrl);
        recording.setState(Recording.RecordingState.finished);
        recording.setType(Recording.RecordingType.individual);
        recording.setMetadataImages(metadataImages);
        recording.setPinProtected(protectedItem);

        return recording;
    }
}
