package com.welvofen.privirel.ng.ui.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

/**
 * Fades the image out where the mask is transparent: the mask, stretched over the image, gives each pixel its
 * alpha, and the whole image is drawn at the given opacity.
 */
public class AlphaMaskTransformation implements Transformation {
    private final Bitmap mask;
    private final float alpha;

    public AlphaMaskTransformation(Bitmap mask, float alpha) {
        this.mask = mask;
        this.alpha = alpha;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha((int) (alpha * 255));
        canvas.drawBitmap(source, 0, 0, paint);
        if (mask != null) {
            Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, null, new Rect(0, 0, out.getWidth(), out.getHeight()), maskPaint);
        }
        source.recycle();
        return out;
    }

    @Override
    public String key() {
        return "alpha-mask-" + (mask != null ? mask.getGenerationId() : 0) + "-" + alpha;
    }
}
