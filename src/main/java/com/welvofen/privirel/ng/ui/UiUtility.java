package com.welvofen.privirel.ng.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen sizes, item widths and small view helpers of the user interface.
 */
public class UiUtility {

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    /**
     * The activity behind a context, unwrapping context wrappers; null when there is none.
     */
    public static Activity getActivityFromContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Closes the soft keyboard that the view's window shows.
     */
    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Moves the view's padding into its layout margins, so the space stays outside what the view draws.
     */
    public static void convertPaddingToMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        ViewGroup.MarginLayoutParams margins = params instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) params
                : new ViewGroup.MarginLayoutParams(params != null ? params : new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        margins.setMargins(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setPadding(0, 0, 0, 0);
        view.setLayoutParams(margins);
    }

    private static int getWidthFraction(Context context, float fraction) {
        return (int) (context.getResources().getDisplayMetrics().widthPixels * fraction);
    }

    /** Portrait covers of a stripe: three and a half across the screen. */
    public static int getPreferredPortraitStripeItemWidth(Context context) {
        return getWidthFraction(context, 1f / 3.5f);
    }

    /** Landscape covers of a stripe: one and a half across the screen. */
    public static int getPreferredLandscapeStripeItemWidth(Context context) {
        return getWidthFraction(context, 1f / 1.5f);
    }

    /** Portrait covers of a direct-play stripe, which shows fewer, larger items: two and a half across. */
    public static int getPreferredDirectPlayPortraitStripeItemWidth(Context context) {
        return getWidthFraction(context, 1f / 2.5f);
    }

    /** Landscape covers of a direct-play stripe: one and a quarter across. */
    public static int getPreferredDirectPlayLandscapeStripeItemWidth(Context context) {
        return getWidthFraction(context, 1f / 1.25f);
    }
}
