/*
 * A Block that promotes a series with plot, description, a flag to hide the trailer and a lazily
 * loaded Watchable. getWatchable exposes the content field under the base AsyncResource type.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
@SuppressWarnings({"unused", "NullableProblems"})
public class SeriesPromotionBlock extends Block {
    private String plot;
    private boolean hideTrailer;
    private String description;
    private WatchableAsyncResource content;

    public String getPlot() {
        return plot;
    }

    public boolean getHideTrailer() {
        return hideTrailer;
    }

    public String getDescription() {
        return description;
    }

    public AsyncResource<Watchable> getWatchable() {
        return content;
    }
}
