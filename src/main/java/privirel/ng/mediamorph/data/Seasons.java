/*
 * A paged HAL resource of seasons whose page data is a lazily loaded Watchable list. getWatchables
 * and getData return the same field. startLoad drops the query and fragment from the URL before
 * asking the API for one page, so paging comes only from size and pageNumber.
 */
package privirel.ng.mediamorph.data;

import android.net.Uri;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.PagingResource;
import privirel.ng.mediamorph.MediaMorphApi;

@HalResource
@SuppressWarnings({"unused", "NullableProblems"})
public class Seasons extends PagingResource<Seasons, Watchable> implements Serializable {
    private WatchableListAsyncResource watchables;

    public AsyncResource<List<Watchable>> getWatchables() {
        return watchables;
    }

    @Override
    protected Single<Seasons> startLoad(MediaMorphApi mediaMorphApi, String url, int size, int pageNumber) {
        Uri uri = Uri.parse(url);
        url = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        return mediaMorphApi.getSeasons(url, size, pageNumber);
    }

    @Override
    public WatchableListAsyncResource getData() {
        return watchables;
    }
}
