/*
 * HAL content page that loads its watchables one page at a time through the PagingResource base.
 * getData and getWatchables return the same field.
 */
package privirel.ng.mediamorph.data;

import android.net.Uri;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.PagingResource;
import privirel.ng.mediamorph.MediaMorphApi;

@HalResource
public class Content extends PagingResource<Content, Watchable> implements Serializable {

    private static final String TAG = Content.class.getSimpleName();

    private WatchableListAsyncResource watchables;

    public AsyncResource<List<Watchable>> getWatchables() {
        return watchables;
    }

    @Override
    protected Single<Content> startLoad(MediaMorphApi api, String uri, int pageSize, int pageNumber) {
        // page and size are removed from the stored URI so that the pageSize and pageNumber
        // arguments alone choose the page.
        String requestUri = Utility.removeUriQueryParameters(Uri.parse(uri), "page", "size").toString();
        return api.getContent(requestUri, pageSize, pageNumber);
    }

    @Override
    public WatchableListAsyncResource getData() {
        return watchables;
    }
}
