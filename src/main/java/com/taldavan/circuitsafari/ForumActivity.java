/*
 * Shows, in the help layout's web view, the page whose address comes from the launching intent's
 * "URL" extra.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class ForumActivity extends Activity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        Intent intent = getIntent();
        // The launching intent has to carry this extra.
        String url = intent.getStringExtra("URL");
        webView = (WebView) findViewById(R.id.help_web_view);
        webView.loadUrl(url);
    }
}
