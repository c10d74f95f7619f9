package com.welvofen.privirel.ng.ui.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welvofen.privirel.ng.ui.WebViewActivity;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;

import privirel.model.Utility;

/**
 * Opens the screen that a link's address leads to: web addresses in the web view, app views (static://) on a
 * block page.
 */
public class UriToIntentMapper {
    private static final String TAG = UriToIntentMapper.class.getSimpleName();
    private final Context context;
    private final boolean newTask;

    /**
     * @param newTask whether the screen starts in a new task, as from outside the app
     */
    public UriToIntentMapper(Context context, boolean newTask) {
        this.context = context;
        this.newTask = newTask;
    }

    public void checkUriType(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", uri.toString());
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if ("static".equals(scheme)) {
            WatchableUtil.openWatchableDetails(uri.toString(), null, context, null);
        } else {
            Utility.Log.w(TAG, "No screen for " + uri);
        }
    }
}
