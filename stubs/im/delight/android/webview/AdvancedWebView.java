/*
 * Stand-in for the Android-AdvancedWebView library, which no registry here serves:
 * a WebView with only the members that the app calls.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    /**
     * This interface is empty here, while the library's Listener declares page callbacks such as
     * onPageStarted and onPageFinished. This stub stores the listener but never calls it.
     */
    public interface Listener {
    }

    private Activity activity;
    private Listener listener;

    public AdvancedWebView(Activity activity) {
        super(activity);
    }

    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onDestroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
