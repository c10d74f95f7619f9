/*
 * Async resource that holds a list of blocks. It can fetch the list through api.getBlockList or be
 * built from a list already in memory.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

public class BlockListAsyncResource extends AsyncResource<List<Block>> {

    @Override
    protected Single<List<Block>> callApi(String requestHref) {
        return api.getBlockList(requestHref);
    }

    /**
     * Places the given list straight into the inherited embedded field, without going through
     * callApi.
     */
    public static BlockListAsyncResource createForBlocks(List<Block> blocks) {
        BlockListAsyncResource result = new BlockListAsyncResource();
        result.embedded = blocks;
        return result;
    }
}
