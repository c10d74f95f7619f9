/*
 * Loads a single event from the given URL through the shared api, returning the request as an
 * RxJava Single.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.hal.AsyncResource;

public class WatchableEventAsyncResource extends AsyncResource<WatchableEvent> {
    @Override
    protected Single<WatchableEvent> callApi(String url) {
        return api.getWatchableEvent(url);
    }
}
