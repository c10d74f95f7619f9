/*
 * Opens the screen that fits a watchable or a group link. Items whose source type is
 * Watchable.SOURCE_TYPE_EVV go to the purchase screen when they carry purchasables. Otherwise they
 * go to a partner app through their deep link, after a confirmation dialog whose acceptance is
 * remembered in shared preferences. Every other item, and any view link, opens the block details
 * activity with extras naming what to show.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcelable;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.deeplink.UriToIntentMapper;
import com.welvofen.privirel.ng.ui.model.model.WatchablePurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.partner.PartnerApp;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.ng.ui.tv.TvBlockActivity;
import com.welvofen.privirel.ng.ui.tv.fragment.TvConfirmationFragment;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModel;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.tv.R;

import java.util.ArrayList;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;

public class WatchableUtil {

    /**
     * The theme extra is added only when a theme is given.
     */
    private static Intent getWatchableDetailsIntent(Context context, ThemeDefinition theme) {
        Intent intent = new Intent(context, TvBlockActivity.class);
        if(theme != null) {
            intent.putExtra("themeDefinition", (Parcelable) theme);
        }
        return intent;
    }

    public static void openWatchableDetails(Watchable model, Container container, Context context, ThemeDefinition theme, ActivityResultLauncher<Intent> startForResult) {
        if (Watchable.SOURCE_TYPE_EVV.equals(model.getSourceType())) {
            // A product-view analytics event is sent before the purchase screen opens with the
            // item's self link as the product id.
            if (model.getPurchasables() != null) {
                new WatchableDetailsModel(model, container)
                        .addDimensions(AnalyticsHelpers.getProductViewEvent())
                        .send();

                String productId = model.getSelf().getHref();

                WatchablePurchaseModelInitParams params = new WatchablePurchaseModelInitParams(productId, new ArrayList<>(), AnalyticsHelpers.createProductProperties(model), AnalyticsHelpers.getDimensions(model, container), model.getOnlineUrl(), null);

                Intent intent = new Intent(context, PurchaseActivity.class);
                intent.putExtra("params", params);
                context.startActivity(intent);
            } else if (model.getDeepLink() != null && !Utility.isEmpty(model.getDeepLink().getHref())) {
                SharedPreferences prefs = context.getSharedPreferences("evv_dialog", Context.MODE_PRIVATE);
                // The flag is written only on confirmation, so cancelling shows the dialog again
                // next time.
                boolean hasBeenRead = prefs.getBoolean("shown", false);
                if (hasBeenRead) {
                    PartnerApp.openViaplayContent(context, model.getDeepLink().getHref());
                } else {
                    TvConfirmationFragment view = TvConfirmationFragment.newInstance(R.string.evv_move_to_evv_title, R.string.evv_move_to_evv_description, R.string.cancel_button, R.string.move_to);
                    // This cast requires the context to be a FragmentActivity on this path.
                    view.show((FragmentActivity) context, new ConfirmationDialog.ConfirmationDialogListener<Object>() {
                        @Override
                        public void onUserConfirmed(Object callbackData) {
                            prefs.edit().putBoolean("shown", true).apply();
                            PartnerApp.openViaplayContent(context, model.getDeepLink().getHref());
                        }

                        @Override
                        public void onUserCanceled() {
                        }
                    });
                }
            }
        } else {
            // Items of any other source type open the details activity with the item and its
            // container as extras.
            Intent intent = getWatchableDetailsIntent(context, theme);
            intent.putExtra("watchable_key", model);
            intent.putExtra("container_key", container);

            context.startActivity(intent);
        }
    }

    /**
     * Opens the details activity by a view reference instead of by a watchable.
     */
    public static void openWatchableDetails(String view, Container container, Context context, ThemeDefinition theme) {
        Intent intent = getWatchableDetailsIntent(context, theme);
        intent.putExtra("view_key", view);
        intent.putExtra("container_key", container);

        context.startActivity(intent);
    }

    public static void openGroupLink(GroupLink link, Context context, ThemeDefinition theme) {
        // Null links, links without an href or type, and unsupported links are ignored.
        if (link == null || link.getHref() == null || link.getLinkType() == null || !TvAppUtility.isLinkSupported(link)) {
            return;
        }

        // Link types other than these two fall through the switch and do nothing.
        switch (link.getLinkType()) {
            case VIEW_LINK: {
                WatchableUtil.openWatchableDetails(link.getHref(), null, context, theme);
                break;
            }
            case HYPERLINK: {
                UriToIntentMapper mapper = new UriToIntentMapper(context, false);
                mapper.checkUriType(Uri.parse(link.getHref()));
                break;
            }
        }
    }
}
