package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

/**
 * Loads an image from a URL into a view with Picasso, with an optional placeholder (also shown on
 * error) and transformation.
 */
public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView imageView) {
        loadImage(context, url, imageView, 0, null);
    }

    /**
     * @param placeholderResId drawable shown while loading and on error, 0 for none
     * @param transformation   transformation of the loaded image, null for none
     */
    public static void loadImage(Context context, String url, ImageView imageView, int placeholderResId,
            Transformation transformation) {
        RequestCreator request = Picasso.get().load(url);
        if (placeholderResId != 0) {
            request = request.placeholder(placeholderResId).error(placeholderResId);
        }
        if (transformation != null) {
            request = request.transform(transformation);
        }
        request.into(imageView);
    }
}
