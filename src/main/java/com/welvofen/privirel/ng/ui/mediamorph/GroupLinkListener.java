package com.welvofen.privirel.ng.ui.mediamorph;

import com.welvofen.privirel.ng.analytics.Container;

import privirel.ng.mediamorph.data.GroupLink;

/**
 * Receives the links that the user picks in a page's menus and stripes.
 */
public interface GroupLinkListener {
    void linkSelected(GroupLink link, Container container);

    /**
     * Whether the link leads to another view than the one shown.
     */
    boolean isLinkToNewView(GroupLink link);
}
