/*
 * Async resource that loads a Metadata object from the API for a given href.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.hal.AsyncResource;

class MetadataAsyncResource extends AsyncResource<Metadata> {

    @Override
    protected Single<Metadata> callApi(String href) {
        return api.getMetadata(href);
    }
}
