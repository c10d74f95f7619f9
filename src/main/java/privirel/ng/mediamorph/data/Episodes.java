/*
 * Pageable list of episodes read as a HAL resource; both getters hand out the same async watchable
 * list. startLoad rebuilds the href from its scheme, authority and path, so any query string or
 * fragment is dropped before the page size and page number are passed to the API.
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
public class Episodes extends PagingResource<Episodes,Watchable> implements Serializable {

    private WatchableListAsyncResource watchables;

    public AsyncResource<List<Watchable>> getWatchables() {
        return watchables;
    }

    @Override
    protected Single<Episodes> startLoad(MediaMorphApi api, String href, int pageSize,
                                         int page) {

        Uri uri = Uri.parse(href);
        String apiPath = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        return api.getEpisodes(apiPath, pageSize, page);
    }

    @Override
    public AsyncResource<List<Watchable>> getData() {
        return watchables;
    }
}
