/*
 * HAL block that shows a titled bulletin collection. Its content is a BulletinListAsyncResource
 * that loads the bulletins lazily.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;

@HalResource
public class BulletinCollectionBlock extends Block {

    private String title;
    private BulletinListAsyncResource content;
    private String collectionId;

    public String getTitle() {
        return title;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public BulletinListAsyncResource getContent() {
        return content;
    }
}
