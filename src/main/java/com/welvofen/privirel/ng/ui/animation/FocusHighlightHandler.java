package com.welvofen.privirel.ng.ui.animation;

import android.view.View;

/**
 * Shows which item of a list has focus.
 */
public interface FocusHighlightHandler {
    /**
     * The item view gained or lost focus.
     */
    void onItemFocused(View view, boolean hasFocus);

    /**
     * Prepares a newly created item view.
     */
    void onInitializeView(View view);
}
