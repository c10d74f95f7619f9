/*
 * Records an analytics event, then passes the URL, a fixed package-style identifier and the
 * context to StoreUtil.openCustomUrl.
 */
package com.welvofen.privirel.ng.ui.partner;

import android.content.Context;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.StoreUtil;

public class PartnerApp {
    public static void openViaplayContent(Context context, String url) {
        Analytics.event("viaplay", "open").send();
        StoreUtil.openCustomUrl(url, "com.viaplay.android", context);
    }
}
