/*
 * Loads a list of Purchasable items for a URL through the inherited api field's getPurchasableList
 * call, returned as a Single.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

class PurchasableListAsyncResource extends AsyncResource<List<Purchasable>> {
    @SuppressWarnings("unused")
    @Override
    protected Single<List<Purchasable>> callApi(String url) {
        return api.getPurchasableList(url);
    }
}
