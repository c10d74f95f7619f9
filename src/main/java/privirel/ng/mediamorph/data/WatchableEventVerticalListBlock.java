/*
 * Maps a HAL block with a title, a style and a vertical list of events. The content is held as the
 * paging event resource but returned as a plain AsyncResource.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableEventVerticalListBlock extends Block {
    private String title;
    private WatchableEventContentAsyncResource content;
    private ItemBlockStyle itemBlockStyle;

    public ItemBlockStyle getItemBlockStyle() {
        return itemBlockStyle;
    }

    public String getTitle() {
        return title;
    }

    public AsyncResource<Content> getContent() {
        return content;
    }
}
