/*
 * Fetches a view definition on demand by passing the resource link to the api's getView call.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.hal.AsyncResource;

class ViewDefinitionAsyncResource extends AsyncResource<ViewDefinition> {
    @Override
    protected Single<ViewDefinition> callApi(String link) {
        return api.getView(link);
    }
}
