/*
 * Maps a HAL block that links to one watchable and lists action buttons. Unlike the event variant,
 * its content resource can be replaced through setContent.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableInformationBlock extends Block {
    private WatchableAsyncResource content;
    private List<Action> actionButtons;

    public AsyncResource<Watchable> getWatchable() {
        return content;
    }

    public List<Action> getActionButtons() {
        return actionButtons;
    }

    public void setContent(WatchableAsyncResource content) {
        this.content = content;
    }
}
