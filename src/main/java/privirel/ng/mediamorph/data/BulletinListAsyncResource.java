/*
 * Async resource for a bulletin list. Each request href goes to api.getBulletinCollection.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

public class BulletinListAsyncResource extends AsyncResource<List<Bulletin>> {

    @Override
    protected Single<List<Bulletin>> callApi(String requestHref) {
        return api.getBulletinCollection(requestHref);
    }
}
