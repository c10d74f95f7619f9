/*
 * HAL block that groups onboarding content as a nested list of blocks, exposed as an async
 * resource.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class OnboardingCollectionBlock extends Block {
    private BlockListAsyncResource blocks;

    public AsyncResource<List<Block>> getBlocks() { return blocks; }
}
