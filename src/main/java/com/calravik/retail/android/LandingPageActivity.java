package com.calravik.retail.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a notification's landing page: the page at the notification's data URI, which the SDK
 * passes as this activity's intent data.
 */
public class LandingPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links on the landing page open in this view, not in another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Uri page = getIntent().getData();
        if (page != null) {
            webView.loadUrl(page.toString());
        } else {
            finish();
        }
    }
}
