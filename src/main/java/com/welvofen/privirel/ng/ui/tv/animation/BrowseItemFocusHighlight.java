/*
 * Keeps one FocusAnimator per view in the view's tag and creates it on first use with this
 * handler's scale, dimming flag and duration. A change in focus animates toward the new state and
 * marks the view selected. A newly created view is set to the unfocused state with the animator's
 * second flag on.
 */
package com.welvofen.privirel.ng.ui.tv.animation;

import android.content.res.Resources;
import android.view.View;

import com.welvofen.privirel.ng.ui.animation.FocusHighlightHandler;
import com.welvofen.privirel.tv.R;

/**
 * Zooms a browse item in while it has focus and out when it loses it, optionally dimming it when unfocused.
 * The zoom index picks one of the Leanback zoom factors: 0 none, 1 small, 2 medium, 3 large, 4 extra small.
 */
public class BrowseItemFocusHighlight implements FocusHighlightHandler {
    /**
     * Every animator made here runs for 150 ms.
     */
    private static final int DURATION_MS = 150;

    private final int zoomIndex;
    private final boolean useDimmer;

    public BrowseItemFocusHighlight(int zoomIndex, boolean useDimmer) {
        this.zoomIndex = zoomIndex;
        this.useDimmer = useDimmer;
    }

    /**
     * A fraction read with base 1 is the zoom factor itself; any index outside 1–4 gives 1, so no
     * zoom.
     */
    private float getScale(Resources res) {
        switch (zoomIndex) {
            case 1:
                return res.getFraction(androidx.leanback.R.fraction.lb_focus_zoom_factor_small, 1, 1);
            case 2:
                return res.getFraction(androidx.leanback.R.fraction.lb_focus_zoom_factor_medium, 1, 1);
            case 3:
                return res.getFraction(androidx.leanback.R.fraction.lb_focus_zoom_factor_large, 1, 1);
            case 4:
                return res.getFraction(androidx.leanback.R.fraction.lb_focus_zoom_factor_xsmall, 1, 1);
            default:
                return 1f;
        }
    }

    @Override
    public void onItemFocused(View view, boolean hasFocus) {
        // Selected follows focus, so the view's selected-state drawables change with it.
        view.setSelected(hasFocus);
        getOrCreateAnimator(view).animateFocus(hasFocus, false);
    }

    @Override
    public void onInitializeView(View view) {
        getOrCreateAnimator(view).animateFocus(false, true);
    }

    private FocusAnimator getOrCreateAnimator(View view) {
        // The scale is fixed when the animator is first created; a view that already holds an
        // animator keeps it.
        FocusAnimator animator = (FocusAnimator) view.getTag(R.id.focus_animator);
        if (animator == null) {
            animator = new FocusAnimator(view, getScale(view.getResources()), useDimmer, DURATION_MS);
            view.setTag(R.id.focus_animator, animator);
        }
        return animator;
    }
}
