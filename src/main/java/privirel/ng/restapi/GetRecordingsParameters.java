/*
 * Collects optional values for a recordings query through chained setters that each return the
 * same instance, so several can be set in one expression. Getters return null for anything never
 * set, except includeMetadata, which defaults to false.
 */
package privirel.ng.restapi;

import java.util.Date;

import privirel.ng.data.rapi.Recording;

public class GetRecordingsParameters {
    private Date startsBefore;
    private Date endsAfter;
    private String filter;
    private Recording.RecordingState state;
    /**
     * Boxed types let null mean not set, which keeps it apart from an explicit zero offset or
     * size.
     */
    private Integer pageOffset;
    private Integer pageSize;
    private RestAPI.RecordingsSortBy sortBy;
    private RestAPI.SortOrder sortOrder;
    /**
     * Primitive, so its getter never returns null and unset reads as false.
     */
    private boolean includeMetadata = false;
    private String showType;
    /**
     * Null means no genre filter was given.
     */
    private Long genreId;
    private String watchedStatus;


    /**
     * Every setter overwrites the previous value, so the last call wins; passing null clears a
     * value set earlier.
     */
    public GetRecordingsParameters startsBefore(Date value) {
        startsBefore = value;
        return this;
    }

    public GetRecordingsParameters endsAfter(Date value) {
        endsAfter = value;
        return this;
    }

    public GetRecordingsParameters filter(String value) {
        filter = value;
        return this;
    }

    public GetRecordingsParameters state(Recording.RecordingState value) {
        state = value;
        return this;
    }

    public GetRecordingsParameters pageOffset(Integer value) {
        pageOffset = value;
        return this;
    }

    public GetRecordingsParameters pageSize(Integer value) {
        pageSize = value;
        return this;
    }

    public GetRecordingsParameters sortBy(RestAPI.RecordingsSortBy value) {
        sortBy = value;
        return this;
    }

    public GetRecordingsParameters sortOrder(RestAPI.SortOrder value) {
        sortOrder = value;
        return this;
    }

    public GetRecordingsParameters includeMetadata(boolean value) {
        includeMetadata = value;
        return this;
    }

    public GetRecordingsParameters showType(String value) {
        showType = value;
        return this;
    }

    public GetRecordingsParameters genreId(Long value) {
        genreId = value;
        return this;
    }

    public GetRecordingsParameters watchedStatus(String value) {
        watchedStatus = value;
        return this;
    }

    public Date getStartsBefore() { return startsBefore; }

    public Date getEndsAfter() { return endsAfter; }

    public String getFilter() { return filter; }

    public Recording.RecordingState getState() { return state; }

    public Integer getPageOffset() { return pageOffset; }

    public Integer getPageSize() { return pageSize; }

    public RestAPI.RecordingsSortBy getSortBy() { return sortBy; }

    public RestAPI.SortOrder getSortOrder() { return sortOrder; }

    public String getWatchedStatus() {
        return watchedStatus;
    }

    /**
     * Uses a get prefix rather than is, unlike the usual boolean getter naming.
     */
    public boolean getIncludeMetadata() { return includeMetadata; }

    public String getShowType() { return showType; }

    public Long getGenreId() { return genreId; }
}
