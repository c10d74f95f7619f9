/*
 * Static helpers for detail screens: choosing a cover image from a watchable and its metadata,
 * joining a string list for display, and formatting the IMDb critic rating. None of the helpers
 * reads instance state, so they are called through the class.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.Watchable;

public abstract class WatchableDetailsBase extends RecyclerView.ViewHolder {

    protected WatchableDetailsBase() {
        super(null);
    }

    /**
     * Candidates are checked in this order: default cover, cover images, background images, extra
     * images, then default cover again. The first one within 0.4 of 16:9 (about 1.778) wins. For
     * example, 1.5 differs by 0.278 and is taken, while 1.0 differs by 0.778 and is skipped. The
     * result is null if either argument is null or there are no candidates.
     */
    public static Image getCoverImage(final Watchable watchable, final Metadata metadata) {
        if (watchable == null || metadata == null)
            return null;

        Image coverImage = null;

        final List<Image> images = new ArrayList<>();

        if (watchable.getDefaultCoverImage() != null)
            images.add(watchable.getDefaultCoverImage());

        if (metadata.getCoverImages() != null)
            images.addAll(metadata.getCoverImages());

        if (metadata.getBackgroundImages() != null)
            images.addAll(metadata.getBackgroundImages());

        if (metadata.getExtraImages() != null)
            images.addAll(metadata.getExtraImages());

        // The default cover is appended a second time so that, when no candidate is near 16:9, the
        // loop ends on it rather than on the last extra image.
        if (watchable.getDefaultCoverImage() != null)
            images.add(watchable.getDefaultCoverImage());

        // Prefer the first image close to 16:9, otherwise fall back to the last one
        for (Image i : images) {
            coverImage = i;

            if (Math.abs(coverImage.getOriginalAspectRatio() - (16f / 9f)) < 0.4f)
                break;
        }

        return coverImage;
    }

    /**
     * Joins at most maxItems entries with ", ", so ["a","b","c"] with maxItems 2 gives "a, b". A
     * null or empty list gives "". An empty item still gets its separator once text exists, so
     * ["a","","c"] gives "a, , c". A leading empty item adds nothing, so ["","b"] gives "b".
     */
    public static String getTextListString(final List<String> textList, final boolean allCaps, final int maxItems) {
        if (Utility.isEmpty(textList)) {
            return "";
        }

        final StringBuilder listString = new StringBuilder();

        for (int i = 0; i < maxItems && i < textList.size(); i++) {
            final String item = textList.get(i);

            if (listString.length() > 0)
                listString.append(", ");

            if (!Utility.isEmpty(item)) {
                if (allCaps) {
                    listString.append(item.toUpperCase());
                } else {
                    listString.append(item);
                }
            }
        }

        return listString.toString();
    }

    public static String getCriticRatings(final Watchable watchable) {
        // The watchable must be non-null. The result is null when there are no critic ratings or
        // no IMDb entry, otherwise the rating's double form, for example 7.5 becomes "7.5".
        if (watchable.getCriticRatings() != null && watchable.getCriticRatings().getImdb() != null) {
            return Double.toString(watchable.getCriticRatings().getImdb().getRating().doubleValue());
        }

        return null;
    }

}
