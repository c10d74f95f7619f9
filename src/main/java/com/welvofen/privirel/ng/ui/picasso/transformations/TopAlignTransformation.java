/*
 * Picasso transformation that cuts off the bottom of a bitmap so it is no taller than
 * width/aspect. It always draws from the top-left corner and always returns a new bitmap.
 */
package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

import privirel.model.Utility;

public class TopAlignTransformation implements Transformation {
    private static final String TAG = TopAlignTransformation.class.getSimpleName();
    private float aspect;

    public TopAlignTransformation(float aspect) {
        this.aspect = aspect;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        float sourceAspect = source.getWidth() / (float) source.getHeight();
        // Taking the larger ratio means the height never grows. A 1000x1000 source with aspect 1.5
        // becomes 1000x666, while a 1000x400 source keeps all 400 rows.
        float realAspect = Math.max(sourceAspect, aspect);

        int width = source.getWidth();
        int height = (int) (width / realAspect);

        Utility.Log.d(TAG, height + " " + source.getWidth() + " " + sourceAspect + " " + aspect);
        Bitmap out = Bitmap.createBitmap(source.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

        source.recycle();

        return out;
    }

    @Override
    public String key() {
        return "top-align-" + aspect;
    }
}
