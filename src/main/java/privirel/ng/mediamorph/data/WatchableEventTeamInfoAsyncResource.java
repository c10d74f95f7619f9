/*
 * Fetches team information from the given URL through the shared api and returns the request as an
 * RxJava Single.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.hal.AsyncResource;

public class WatchableEventTeamInfoAsyncResource extends AsyncResource<WatchableEventTeamInfo> {
    @Override
    protected Single<WatchableEventTeamInfo> callApi(String url) {
        return api.getWatchableEventTeamInfo(url);
    }
}
