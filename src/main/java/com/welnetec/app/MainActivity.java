/*
 * Uses the shared web view that WebViewManager builds as the whole screen. It must be initialized
 * before setContentView reads it, and it is released before the activity itself is torn down.
 */
package com.welnetec.app;

import android.app.Activity;
import android.os.Bundle;

import im.delight.android.webview.AdvancedWebView;

public class MainActivity extends Activity implements AdvancedWebView.Listener {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewManager.initializeWebView(this, this);
        setContentView(WebViewManager.getWebView());
    }
    
    @Override
    protected void onDestroy() {
        WebViewManager.destroyWebView();
        super.onDestroy();
    }
}
