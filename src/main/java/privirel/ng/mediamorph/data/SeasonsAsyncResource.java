/*
 * Loads Seasons for a URL with a fixed size of 40 and page number 0.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.hal.AsyncResource;

class SeasonsAsyncResource extends AsyncResource<Seasons> {
    @SuppressWarnings("unused")
    @Override
    protected Single<Seasons> callApi(String url) {
        return api.getSeasons(url, 40, 0);
    }
}
