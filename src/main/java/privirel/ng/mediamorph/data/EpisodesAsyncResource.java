/*
 * Loads episodes for an href in pages of 40, choosing the page from a starting offset set
 * beforehand with a fluent setter.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.hal.AsyncResource;
import privirel.ng.restapi.ApiUtils;

class EpisodesAsyncResource extends AsyncResource<Episodes> {

    private int fromIndex = 0;

    public EpisodesAsyncResource startingFromEpisode(int offset) {
        fromIndex = offset;
        return this;
    }

    @Override
    protected Single<Episodes> callApi(String href) {

        // Integer division picks the page that contains the offset: offset 85 gives page 2, and
        // offset 39 gives page 0.
        int pageNumber = fromIndex / 40;
        return api.getEpisodes(href, 40, pageNumber)
                .compose(ApiUtils.request("Get episodes"));
    }
}
