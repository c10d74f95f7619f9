/*
 * Wraps a cover image URL and reports whether it is null or empty.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.text.TextUtils;

public class TvCoverImageSource {
    private final String url;

    public TvCoverImageSource(String url) {
        this.url = url;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(url);
    }

    public String getUrl() {
        return url;
    }
}
