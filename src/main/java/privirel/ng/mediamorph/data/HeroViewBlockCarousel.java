package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

/**
 * A carousel of hero blocks, linked or embedded as "blocks".
 */
@HalResource
public class HeroViewBlockCarousel extends Block {
    private HeroViewBlocksAsyncResource blocks;

    public AsyncResource<List<HeroViewBlock>> getBlocks() {
        return blocks;
    }
}
