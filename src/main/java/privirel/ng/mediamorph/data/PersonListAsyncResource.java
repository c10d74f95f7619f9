/*
 * Async resource that fetches a list of people through the API's cast-list call for a given href.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

class PersonListAsyncResource extends AsyncResource<List<Person>> {

    @Override
    protected Single<List<Person>> callApi(String href) {
        return api.getCastList(href);
    }
}
