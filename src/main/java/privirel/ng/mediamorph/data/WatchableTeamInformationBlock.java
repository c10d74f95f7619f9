package privirel.ng.mediamorph.data;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

/**
 * Information on a sports team, linked or embedded as "content".
 */
@HalResource
public class WatchableTeamInformationBlock extends Block {
    private WatchableEventTeamInfoAsyncResource content;

    public AsyncResource<WatchableEventTeamInfo> getContent() {
        return content;
    }
}
