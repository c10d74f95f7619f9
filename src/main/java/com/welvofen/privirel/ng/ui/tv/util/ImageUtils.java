/*
 * Renders text as a QR code bitmap. createQRCode fixes black on white and passes on to
 * createQRCodeWithColors. That method has ZXing encode the text into a module matrix of the asked
 * size, with a one-module margin, and copies it pixel by pixel into an ARGB bitmap, giving null
 * when encoding fails.
 */
package com.welvofen.privirel.ng.ui.tv.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

import privirel.model.Utility;

/**
 * Images that the app draws itself: QR codes of links.
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * A black-on-white QR code of the text in the given size, or null when the text can't be encoded.
     */
    public static Bitmap createQRCode(String text, int width, int height) {
        return createQRCodeWithColors(text, width, height, Color.BLACK, Color.WHITE);
    }

    public static Bitmap createQRCodeWithColors(String text, int width, int height, int foreground, int background) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.MARGIN, 1));
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Rows are laid end to end: with width 100, the module at x 3, y 2 lands at
                    // index 203.
                    pixels[y * width + x] = matrix.get(x, y) ? foreground : background;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            // Empty text or a negative size make ZXing throw IllegalArgumentException, which is
            // caught like WriterException so the caller gets null.
            Utility.Log.e(TAG, "Cannot encode a QR code", e);
            return null;
        }
    }
}
