package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Draws the image at the given opacity (0 transparent, 1 opaque).
 */
public class AlphaTransformation implements Transformation {
    private final float alpha;

    public AlphaTransformation(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The opacity maps to 0–255 and is truncated; for example 0.5 gives 127.
        paint.setAlpha((int) (alpha * 255));
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        // The source is recycled, since a new bitmap is returned in its place.
        source.recycle();
        return out;
    }

    @Override
    public String key() {
        // Each opacity gives its own key, so results for different opacities are cached apart.
        return "alpha-" + alpha;
    }
}
