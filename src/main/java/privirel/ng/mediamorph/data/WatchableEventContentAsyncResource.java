/*
 * Pages through event content from a link, passing page, size, sort field, direction and an
 * optional time window to the api as separate arguments. Each load sends the current page and then
 * advances it, so successive loads fetch pages 0, 1, 2. setTimeRange and forceRefresh reset the
 * page to 0, while forceRequest reloads without resetting it.
 */
package privirel.ng.mediamorph.data;

import android.net.Uri;

import com.welvofen.privirel.ng.model.DateFormatter;

import io.reactivex.rxjava3.core.Single;

import java.time.Instant;
import java.util.Date;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;

public class WatchableEventContentAsyncResource extends AsyncResource<Content> {
    private int nextPage = 0;
    private Instant startTime;
    private Instant endTime;
    private String direction = "asc";
    private int pageSize = 1_000;

    @Override
    protected Single<Content> callApi(String url) {
        // Removes these parameters from the link so the values passed explicitly below are not
        // sent twice.
        Uri uri = Utility.removeUriQueryParameters(Uri.parse(url), "page", "size", "sort", "dir", "startTime", "endTime");

        // Each time bound is formatted only when set; an unset bound is passed as null.
        return api.getContent(uri.toString(),
                pageSize, nextPage++, "startTime", direction,
                startTime != null ? DateFormatter.formatToEventApiDate(new Date(startTime.toEpochMilli())) : null,
                endTime != null ? DateFormatter.formatToEventApiDate(new Date(endTime.toEpochMilli())) : null);
    }

    public WatchableEventContentAsyncResource setTimeRange(Instant startTime, Instant endTime) {
        this.startTime = startTime;
        this.endTime = endTime;

        forceRefresh();

        return this;
    }

    public WatchableEventContentAsyncResource setDirection(String direction) {
        this.direction = direction;
        return this;
    }

    public WatchableEventContentAsyncResource setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * The copy shares the api and self link but starts at page 0, with no time range and the
     * default direction and page size.
     */
    public WatchableEventContentAsyncResource makeSourceCopy() {
        WatchableEventContentAsyncResource copy = new WatchableEventContentAsyncResource();
        copy.api = api;
        copy.self = self;
        return copy;
    }

    @Override
    public AsyncResource<Content> forceRefresh() {
        nextPage = 0;
        return super.forceRefresh();
    }

    public AsyncResource<Content> forceRequest() {
        return super.forceRefresh();
    }
}
