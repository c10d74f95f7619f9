/*
 * Picasso transformation that forces a bitmap to the ratio w:h when its own ratio differs by more
 * than tolerance. It keeps the width and changes the height, and offset picks where the image sits
 * vertically.
 */
package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class AspectRatioTransformation implements Transformation {
    private final float w, h;
    private final float tolerance;
    // 0 = top
    // 0.5 = center
    // 1 = bottom
    private final float offset;

    private final float expected;

    public AspectRatioTransformation(float w, float h, float tolerance) {
        this(w, h, tolerance, 0);
    }

    public AspectRatioTransformation(float w, float h, float tolerance, float offset) {
        this.w = w;
        this.h = h;
        this.tolerance = tolerance;
        this.offset = offset;

        expected = w / h;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        float actual = (float) source.getWidth() / (float) source.getHeight();

        // For a 1000x1000 source at 16:9, expected is about 1.778 and the output is 1000x562. With
        // offset 0.5 the canvas shifts by (562-1000)*0.5 = -219, which crops evenly at top and
        // bottom. A wider source gets a taller output, a positive shift and transparent rows.
        if (Math.abs(actual - expected) > tolerance) {
            int ow = source.getWidth();
            int oh = (int) (source.getWidth() / expected);

            Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);

            canvas.translate(0, (out.getHeight() - source.getHeight()) * offset);
            canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

            // Picasso expects the source to be recycled when a different bitmap is returned, and
            // left untouched when it is returned as is.
            source.recycle();

            return out;
        }

        return source;
    }

    @Override
    public String key() {
        return "aspect-" + w + ":" + h + "o" + offset;
    }
}
