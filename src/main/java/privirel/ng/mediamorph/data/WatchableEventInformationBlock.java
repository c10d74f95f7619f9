/*
 * Maps a HAL block that links to one event through an async resource and lists CRM products. Both
 * fields are only read here, never set.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableEventInformationBlock extends Block {
    private WatchableEventAsyncResource content;
    private List<CFCrmProduct> crmProducts;

    public AsyncResource<WatchableEvent> getWatchable() {
        return content;
    }

    public List<CFCrmProduct> getCrmProducts() {
        return crmProducts;
    }
}
