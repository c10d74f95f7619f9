/*
 * Static helpers for VOD screens: a fixed list of cover width/height pairs, a cover height derived
 * from a width by orientation, and price text formatting.
 */
package com.welvofen.privirel.ng.ui.vod;

import androidx.core.util.Pair;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class VodUtil {

    public static final List<Pair<Integer, Integer>> COVER_SIZES =
            Arrays.asList(
                    Pair.create(50, 45),
                    Pair.create(78, 110),
                    Pair.create(120, 170),
                    Pair.create(125, 180),
                    Pair.create(127, 184),
                    Pair.create(150, 214),
                    Pair.create(160, 230),
                    Pair.create(200, 288)
            );

    public static int getHeightFromWidth(CoverOrientation coverOrientation, int width) {
        // Divides by the aspect ratio and truncates toward zero: a width of 160 gives 90 for
        // Landscape and 230 for any other orientation.
        return (int) (width / (coverOrientation == CoverOrientation.Landscape ? 16f / 9f : 16f / 23f));
    }

    public static String convertDoubleToPrice(double price) {
        // Always formats with the German currency format, whatever the device locale is.
        return NumberFormat.getCurrencyInstance(Locale.GERMANY).format(price);
    }
}
