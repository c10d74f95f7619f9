/*
 * Fetches a list of watchables from a URL. The Single is composed with ApiUtils.request, labelled
 * "Get watchables", before it is returned.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.restapi.ApiUtils;

public class WatchableListAsyncResource extends AsyncResource<List<Watchable>> {
    @Override
    protected Single<List<Watchable>> callApi(String url) {
        return api.getWatchables(url).compose(ApiUtils.request("Get watchables"));
    }
}
