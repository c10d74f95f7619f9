/*
 * Holds one menu entry: a category string, a group link and a list of images gathered once at
 * construction. Images are collected in a fixed order: the prefetched watchable's default
 * background, then its default cover, then the metadata's background, cover and extra image lists.
 * Any null source or null image is skipped. The title is not stored; it is read from the link on
 * each call.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.Watchable;

// Class for handling menu block items.
public class MenuBlockItem implements Serializable {
    private final String category;
    private final GroupLink link;
    private final List<Image> images;

    /**
     * Either source may be null. When both are null, the image list stays empty.
     */
    public MenuBlockItem(String category, GroupLink link, Watchable preFetchedWatchable, Metadata metadata) {
        this.category = category;
        this.link = link;
        images = new ArrayList<>();
        if (preFetchedWatchable != null) {
            addImage(preFetchedWatchable.getDefaultBackgroundImage());
            addImage(preFetchedWatchable.getDefaultCoverImage());
        }
        if (metadata != null) {
            addImages(metadata.getBackgroundImages());
            addImages(metadata.getCoverImages());
            addImages(metadata.getExtraImages());
        }
    }

    /**
     * Null images are dropped here, so the list never holds a null element added through this
     * path.
     */
    private void addImage(Image image) {
        if (image != null) {
            images.add(image);
        }
    }

    /**
     * A null list adds nothing. A non-null list is appended whole, elements in their existing
     * order.
     */
    private void addImages(List<Image> images) {
        if (images != null) {
            this.images.addAll(images);
        }
    }

    public GroupLink getLink() {
        return link;
    }

    /**
     * The link must be non-null here, because the title is read from it on every call.
     */
    public String getTitle() {
        return link.getTitle();
    }

    public String getCategory() {
        return category;
    }
}
