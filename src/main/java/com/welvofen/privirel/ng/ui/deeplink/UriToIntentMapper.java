package com.welvofen.privirel.ng.ui.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welvofen.privirel.ng.ui.WebViewActivity;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.tv.TvActivityInterface;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.Utility;
import privirel.ng.mediamorph.CartManager;

/**
 * Opens the screen that a link's address leads to: web addresses in the web view, app views (static://) on a
 * block page, and the app's own links (the manifest's VIEW filter; SearchResultProvider and CartManager write
 * them): a title's or a recording's details (search suggestions), or a payment page's return to the waiting purchase.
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
        } else if ("watchable".equals(uri.getHost())) {
            PrivirelApplication.getInstance().getWatchableApi().getTitle(uri.getLastPathSegment(), uri.getQueryParameter("uiContext"))
                    .subscribe(watchable -> WatchableUtil.openWatchableDetails(watchable, null, context, null, null),
                            e -> Utility.Log.e(TAG, "No title for " + uri, e));
        } else if ("tallenteet".equals(uri.getHost())) {
            long recordingId;
            try {
                recordingId = Long.parseLong(uri.getLastPathSegment());
            } catch (NumberFormatException e) {
                Utility.Log.e(TAG, "No recording for " + uri, e);
                return;
            }
            PrivirelApplication.getInstance().getRestAPI().getRecording(recordingId)
                    .subscribe(recording -> ((TvActivityInterface) context).showDetails(DetailsModel.create(recording)),
                            e -> Utility.Log.e(TAG, "No recording for " + uri, e));
        } else if ("payment-return".equals(uri.getHost())) {
            CartManager cartManager = PrivirelApplication.getInstance().getCartManager();
            String outcome = uri.getLastPathSegment();
            if ("success".equals(outcome)) {
                cartManager.redirectPurchaseSuccess();
            } else if ("cancel".equals(outcome)) {
                cartManager.redirectPurchaseCancelled();
            } else if ("error".equals(outcome)) {
                cartManager.redirectPurchaseError();
            }
        } else {
            Utility.Log.w(TAG, "No screen for " + uri);
        }
    }
}
