/*
 * Resolves colors, a logo and a background image from a theme definition, falling back to a parent
 * definition. Each lookup checks the theme first and uses the parent only when the theme has no
 * non-empty value. The resolved values are applied to text views, drawables and image views. The
 * context argument is not kept. Images are loaded with Picasso from a one-shot pre-draw listener,
 * so the logo request can carry the view's measured height.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.squareup.picasso.Picasso;

import privirel.ng.mediamorph.data.Logo;
import privirel.ng.mediamorph.data.ThemeDefinition;

/**
 * Evaluate the theme and apply to target element
 */
public class ThemeEvaluator {

    /**
     * Either definition may be null; every lookup below checks for null before reading it.
     */
    private final ThemeDefinition parent;
    private final ThemeDefinition theme;

    public ThemeEvaluator(ThemeDefinition parent, ThemeDefinition themeDefinition, Context context) {
        this.parent = parent;
        this.theme = themeDefinition;
    }

    /**
     * Callers use this before getColor so that the 0 fallback is never applied as a real color.
     */
    public boolean hasColor(ThemeDefinition.Color color) {
        return (theme != null && !TextUtils.isEmpty(theme.getColor(color))) ||
                (parent != null && !TextUtils.isEmpty(parent.getColor(color)));
    }

    /**
     * The theme's value is used when non-empty, otherwise the parent's value for that color.
     * 0 is returned when neither has a non-empty value.
     */
    public int getColor(ThemeDefinition.Color color) {
        if (theme != null && !TextUtils.isEmpty(theme.getColor(color))) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, and
            // nothing here catches it.
            return android.graphics.Color.parseColor(theme.getColor(color));
        }
        if (parent != null && !TextUtils.isEmpty(parent.getColor(color))) {
            return android.graphics.Color.parseColor(parent.getColor(color));
        }
        return 0;
    }

    /**
     * Returns the theme's NEUTRAL color only when both definitions exist, the theme has that color
     * and it differs from the parent's. A block matching its parent gets 0, which is transparent.
     */
    public int getBackgroundColor() {
        if (parent != null
                && theme != null
                && !TextUtils.isEmpty(theme.getColor(ThemeDefinition.Color.NEUTRAL))
                && !TextUtils.equals(parent.getColor(ThemeDefinition.Color.NEUTRAL), theme.getColor(ThemeDefinition.Color.NEUTRAL))) {
            return android.graphics.Color.parseColor(theme.getColor(ThemeDefinition.Color.NEUTRAL));
        }
        return 0;
    }

    /**
     * For each non-null view, the text color, the background drawable, the compound drawable tint
     * and each compound drawable's filter are all set to the resolved color. When neither
     * definition has the color, every step leaves the view unchanged.
     */
    public void apply(ThemeDefinition.Color color, TextView... textViews) {
        for (TextView textView : textViews) {
            if (textView != null) {
                applyColor(color, textView);
                applyColor(color, textView.getBackground());
                // In case there are drawables we set the tint list here
                if (hasColor(color)) {
                    TextViewCompat.setCompoundDrawableTintList(textView, ColorStateList.valueOf(getColor(color)));
                }
                // getCompoundDrawables returns four slots, with null for sides that have no
                // drawable; the Drawable overload skips those nulls.
                for (Drawable drawable : textView.getCompoundDrawables()) {
                    applyColor(color, drawable);
                }
            }
        }
    }

    public void applyColor(ThemeDefinition.Color color, TextView textView) {
        if (hasColor(color)) {
            textView.setTextColor(getColor(color));
        }
    }

    public void applyColor(ThemeDefinition.Color color, Drawable drawable) {
        if (drawable != null) {
            if (hasColor(color)) {
                // mutate() gives this view its own drawable state, so the filter does not leak to
                // other views sharing the same resource. SRC_IN keeps the drawable's shape and
                // alpha but replaces its color.
                drawable.mutate().setColorFilter(getColor(color), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public ThemeDefinition getParent() {
        return parent;
    }

    public void applyLogo(ImageView logo) {
        if (!hasLogo()) {
            return;
        }
        // The listener runs once, just before the first draw, when the view's height has been
        // measured. It removes itself first so the image is loaded only once.
        logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                logo.getViewTreeObserver().removeOnPreDrawListener(this);
                Picasso.get().load(getLogoUrl(logo.getMeasuredHeight())).into(logo);
                return true;
            }
        });
    }

    public boolean hasLogo() {
        // A logo counts only when its link and href are both non-null.
        return hasLogo(theme) || hasLogo(parent);
    }

    private static boolean hasLogo(ThemeDefinition theme) {
        return theme != null
                && theme.getLogo() != null
                && hasHref(theme.getLogo());
    }

    /**
     * The theme's href is used first, then the parent's. Height and format are appended as query
     * parameters, so "/img/logo" with height 120 becomes "/img/logo?h=120&fm=png". The empty
     * fallback is not reached from applyLogo, which returns early without a logo.
     */
    private String getLogoUrl(int height) {
        return Uri.parse(hasLogo(theme) ?
                theme.getLogo().getLink().getHref() :
                (hasLogo(parent) ? parent.getLogo().getLink().getHref() : ""))
                .buildUpon()
                .appendQueryParameter("h", String.valueOf(height))
                .appendQueryParameter("fm", "png")
                .build()
                .toString();
    }

    /**
     * Works like applyLogo, but the URL carries no size parameters, so the listener only delays
     * the load until the first draw.
     */
    public void applyBackgroundImage(ImageView background) {
        if (!hasBackgroundImage()) {
            return;
        }
        background.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                background.getViewTreeObserver().removeOnPreDrawListener(this);
                Picasso.get().load(getBackgroundImageUrl()).into(background);
                return true;
            }
        });
    }

    /**
     * The theme is checked before the parent. The empty result only occurs when hasBackgroundImage
     * is false.
     */
    private String getBackgroundImageUrl() {
        if (hasBackgroundImage(theme)) {
            return theme.getBackgroundImage().getLink().getHref();
        }
        if (hasBackgroundImage(parent)) {
            return parent.getBackgroundImage().getLink().getHref();
        }
        return "";
    }

    public boolean hasBackgroundImage() {
        return hasBackgroundImage(theme) || hasBackgroundImage(parent);
    }

    private static boolean hasBackgroundImage(ThemeDefinition theme) {
        return theme != null
                && theme.getBackgroundImage() != null
                && hasHref(theme.getBackgroundImage());
    }

    /**
     * Background images are passed here too, so they share the Logo link-and-href shape checked
     * here.
     */
    private static boolean hasHref(Logo logo) {
        return logo.getLink() != null
                && logo.getLink().getHref() != null;
    }
}
