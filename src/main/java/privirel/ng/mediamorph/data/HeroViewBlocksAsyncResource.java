/*
 * Async resource that fetches a list of hero view blocks from the API for a given href.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

public class HeroViewBlocksAsyncResource extends AsyncResource<List<HeroViewBlock>> {
    @Override
    protected Single<List<HeroViewBlock>> callApi(String href) {
        return api.getHeroViewBlocks(href);
    }
}
