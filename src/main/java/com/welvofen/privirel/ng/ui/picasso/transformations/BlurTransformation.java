/*
 * Picasso transformation that replaces each bitmap with the result of Blur.of, using a fixed
 * radius, sampling and color plus the source's size.
 */
package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.welvofen.privirel.ng.ui.util.Blur;
import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation {
    private Context context;
    private final Blur.BlurFactor factor;

    public BlurTransformation(Context context, int radius, int sampling, int color) {
        this.context = context;
        factor = new Blur.BlurFactor();
        factor.radius = radius;
        factor.sampling = sampling;
        factor.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The single factor object is updated with this source's size before every blur.
        factor.width = source.getWidth();
        factor.height = source.getHeight();

        Bitmap blurred = Blur.of(context, source, factor);
        // Recycled because a new bitmap is returned in its place.
        source.recycle();

        return blurred;
    }

    @Override
    public String key() {
        // Every configured setting is in the key, so Picasso caches differently blurred copies
        // separately.
        return "blur-" + factor.radius + "-" + factor.sampling + "-" + factor.color;
    }
}
