/*
 * Maps a HAL grid block made of a title, a style, content loaded through a content resource, and a
 * list of sort options. All fields are read-only here.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableGridBlock extends Block {
    private String title;
    private ContentAsyncResource content;
    private List<SortOption> sortOptions;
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

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }
}
