/*
 * Loads a list of PlayPosition objects for a URL through the inherited api field's
 * getPlaypositions call, handed back as an RxJava Single.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

/**
 * Async helper for play position lists.
 */
@SuppressWarnings("unused")
public class PlayPositionsAsyncResource extends AsyncResource<List<PlayPosition>> {
    @Override
    protected Single<List<PlayPosition>> callApi(String url) {
        return api.getPlaypositions(url);
    }
}
