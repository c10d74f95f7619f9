/*
 * Drives one view's scale, shadow focus level and optional dim overlay from a single focus level
 * between 0 and 1. animateFocus either jumps straight to the target level or starts a
 * TimeAnimator. Each tick of that animator goes through onTimeUpdate, which eases from the
 * captured start level toward the target over the given duration. Both paths end in setFocusLevel,
 * the only place that applies a level to the view.
 */
package com.welvofen.privirel.ng.ui.tv.animation;

import android.animation.TimeAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.leanback.graphics.ColorOverlayDimmer;
import androidx.leanback.widget.ShadowOverlayContainer;
import androidx.leanback.widget.ShadowOverlayHelper;

/**
 * Helper for running animations of a single view as a response
 * to the focus transitions.
 */
class FocusAnimator implements TimeAnimator.TimeListener {
    private final View view;
    private final int duration;
    /**
     * Extra scale at full focus: a scale of 1.2 gives 0.2, so level 1 draws the view at 1.2 and
     * level 0 at 1.
     */
    private final float scaleDiff;
    private final ShadowOverlayContainer wrapper;
    private final ColorOverlayDimmer dimmer;

    /**
     * Current applied level; animateFocus reads it as the start point, so a reversed animation
     * continues from wherever the last one stopped.
     */
    private float focusLevel = 0f;

    /**
     * Captured once per animation so each tick computes start plus eased fraction times delta
     * instead of accumulating per-frame steps.
     */
    private float focusLevelStart;
    private float focusLevelDelta;

    private final TimeAnimator animator = new TimeAnimator();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    FocusAnimator(View view, float scale, boolean dimmed, int duration) {
        this.view = view;
        this.duration = duration;
        scaleDiff = scale - 1f;
        // A ShadowOverlayContainer gets shadow and overlay through its own methods; any other view
        // goes through the ShadowOverlayHelper static calls.
        wrapper = view instanceof ShadowOverlayContainer ? (ShadowOverlayContainer) view : null;
        animator.setTimeListener(this);
        dimmer = dimmed ? ColorOverlayDimmer.createDefault(view.getContext()) : null;
    }

    void animateFocus(boolean select, boolean immediate) {
        // Stops a running animation first so it cannot keep writing levels over the new immediate
        // or animated target.
        endAnimation();
        final float end = select ? 1f : 0f;
        if (immediate) {
            setFocusLevel(end);
        } else if (focusLevel != end) {
            focusLevelStart = focusLevel;
            focusLevelDelta = end - focusLevelStart;
            animator.start();
        }
    }

    void setFocusLevel(float level) {
        focusLevel = level;
        // Example: scaleDiff 0.2 and level 0.5 give 1 + 0.2 × 0.5 = 1.1 on both axes.
        float scale = 1f + scaleDiff * level;
        view.setScaleX(scale);
        view.setScaleY(scale);
        if (this.wrapper != null) {
            this.wrapper.setShadowFocusLevel(level);
        } else {
            ShadowOverlayHelper.setNoneWrapperShadowFocusLevel(view, level);
        }
        if (dimmer != null) {
            dimmer.setActiveLevel(level);
            // The paint colour follows the active level just set, so it must be read after
            // setActiveLevel.
            int color = dimmer.getPaint().getColor();
            if (wrapper != null) {
                wrapper.setOverlayColor(color);
            } else {
                ShadowOverlayHelper.setNoneWrapperOverlayColor(view, color);
            }
        }
    }

    void endAnimation() {
        animator.end();
    }

    @Override
    public void onTimeUpdate(TimeAnimator timeAnimator, long totalTime, long deltaTime) {
        final float fraction;
        // Once elapsed time reaches the duration the fraction is clamped to 1 and the animator
        // ends, so the last tick lands exactly on the target.
        if (totalTime >= duration) {
            fraction = 1;
            animator.end();
        } else {
            // Example: duration 200 and totalTime 100 give 0.5, which the accelerate-decelerate
            // curve also maps to 0.5; start 0 and delta 1 then yield level 0.5.
            fraction = (float) ((double) totalTime / duration);
        }
        final TimeInterpolator interpolator = this.interpolator;
        float intermediate = interpolator != null
                ? interpolator.getInterpolation(fraction)
                : fraction;
        setFocusLevel(focusLevelStart + intermediate * focusLevelDelta);
    }
}
