package com.welvofen.privirel.ng.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvofen.privirel.ng.ui.deeplink.UriToIntentMapper;

/**
 * Shows the web page of the intent's "url" extra, following its links in place. A link of the app's own scheme
 * (a payment page's return) goes to UriToIntentMapper, and the page closes.
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (URLUtil.isNetworkUrl(url)) {
                    return false;
                }
                new UriToIntentMapper(WebViewActivity.this, false).checkUriType(Uri.parse(url));
                finish();
                return true;
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
