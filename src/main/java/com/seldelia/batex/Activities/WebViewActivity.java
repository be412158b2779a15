/*
 * Loads one address, read from the launching intent, into the activity's web view and keeps
 * navigation inside that view.
 */
package com.seldelia.batex.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldelia.batex.R;
import com.seldelia.batex.utils.CONFIG;

/**
 * Shows, inside the app, the address passed under CONFIG.URL (see ActivityUtils.openURLInApp).
 */
public final class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = (WebView) findViewById(R.id.activity_web_view_web_view);
        // Links followed from the page stay in this view rather than opening a browser.
        webView.setWebViewClient(new WebViewClient());
        // The address is read only once, at creation; no other intent is handled, so a later
        // intent never changes the page.
        webView.loadUrl(getIntent().getStringExtra(CONFIG.URL));
    }
}
