package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales the image to the given size; a size of 0 or less leaves the image as it is.
 */
public class ScaleTransformation implements Transformation {
    private final int width;
    private final int height;

    public ScaleTransformation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (width <= 0 || height <= 0 || (source.getWidth() == width && source.getHeight() == height)) {
            return source;
        }
        Bitmap out = Bitmap.createScaledBitmap(source, width, height, true);
        if (out != source) {
            source.recycle();
        }
        return out;
    }

    @Override
    public String key() {
        return "scale-" + width + "x" + height;
    }
}
