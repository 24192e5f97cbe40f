/*
 * Shows the help page bundled in the app's assets in a web view, using the same layout as the
 * forum screen.
 */
package com.taldavan.circuitsafari;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        WebView webView = (WebView) findViewById(R.id.help_web_view);
        webView.loadUrl("file:///android_asset/help/help.html");
    }
}
