/*
 * Builds, configures and holds one app-wide AdvancedWebView that shows the shop site, and decides
 * which navigations leave it for other apps. initializeWebView creates the view once. It wires a
 * chrome client for popups and a view client whose shouldOverrideUrlLoading routes each URL
 * through isExternalLink, isSocialMediaLink and isMainDomain. Each URL then goes to the WebView,
 * the dialer, a mail or social app, or the browser. The view and the isInitialized flag are static
 * state shared by every method, so getWebView, loadOfflinePage and checkConnectionAndLoad do
 * nothing useful until initializeWebView has run. destroyWebView resets both so that a later call
 * builds a fresh view.
 */
package com.welnetec.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.delight.android.webview.AdvancedWebView;

public class WebViewManager {
    
    /**
     * Start page; isMainDomain takes its host as the main domain, so changing it also changes
     * which links stay inside the WebView.
     */
    public static final String URL = "https://shop.example/";
    /**
     * Prefixes checked by isExternalLink; an entry with a path matches only URLs under that path,
     * while an entry with no path, like the first, claims every URL on its host.
     */
    private static final String[] EXTERNAL_LINKS = {
            "https://app.shop.example",
            "https://apppash.com/",
            "https://myket.ir/app/",
            "https://sibirani.com/apps/",
            "https://sibapp.com/applications/",
            "https://anardoni.com/ios/app/",
            "https://iapps.ir/app/",
            "https://app-star.store/",
            "https://sibche.com/app/",
            "https://play.google.com/store/apps/",
            "https://cafebazaar.ir/app/"
    };
    
    /**
     * Both fields are reset only by destroyWebView; while isInitialized is true, further
     * initializeWebView calls return without touching the view or listener.
     */
    private static AdvancedWebView webView;
    private static boolean isInitialized = false;
    
    /**
     * Initialize and configure the WebView
     */
    public static void initializeWebView(final Activity activity, 
                                       AdvancedWebView.Listener listener) {
        // Guards against building a second view; the activity and listener passed on a repeat call
        // are ignored.
        if (isInitialized) {
            return;
        }
        
        webView = new AdvancedWebView(activity);
        
        // Configure WebView settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Together with setSupportMultipleWindows below, this lets page scripts ask for a new
        // window, which then reaches onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        
        // Mixed content support on API 21+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        
        // Enable geolocation
        webSettings.setGeolocationEnabled(true);
        
        // Add JavaScript interface
        webView.addJavascriptInterface(new WebAppInterface(activity), "AndroidInterface");
        
        // Set WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            // The new WebView is handed back through the WebViewTransport in resultMsg and never
            // added to the layout. Its client catches the popup's navigation and passes the URL
            // through the main view's own shouldOverrideUrlLoading. It loads the URL in the main
            // view only when that client does not claim it, so popups obey the same link rules.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup's page loads in the main view, through its link rules
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popup, String url) {
                        if (!view.getWebViewClient().shouldOverrideUrlLoading(view, url)) {
                            view.loadUrl(url);
                        }
                        // Returning true stops the hidden popup view from loading anything itself.
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // sendToTarget must follow setWebView so the caller receives the new view;
                // returning true tells WebView a window was created.
                resultMsg.sendToTarget();
                return true;
            }
        });
        
        // Set WebViewClient to handle external app links
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Null or empty URLs are left to the WebView.
                if (url == null || url.isEmpty()) {
                    return false;
                }
                
                // Handle tel: and mailto: links
                if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                    return true;
                }
                
                // Check if it's an external app link
                if (isExternalLink(url)) {
                    openInBrowser(url, activity);
                    return true;
                }
                
                // Shaparak payment pages open in the browser
                if (url.contains("shaparak.ir")) {
                    // Substring test over the whole URL, so the fragment appearing anywhere, even
                    // in a query, sends the URL out.
                    openInBrowser(url, activity);
                    return true;
                }
                
                // Check if it's a social media link
                Uri uri = Uri.parse(url);
                // Social links whose host is the main domain or a subdomain of it stay in the
                // WebView.
                if (isSocialMediaLink(url) && !isMainDomain(uri.getHost())) {
                    openSocialMediaLink(url, activity);
                    return true;
                }
                
                // Web pages outside the main domain open in the browser
                String scheme = uri.getScheme();
                // Only web schemes reach this test; other schemes fall through and return false,
                // leaving them to the WebView.
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && !isMainDomain(uri.getHost())) {
                    openInBrowser(url, activity);
                    return true;
                }
                
                // Let WebView handle main domain URLs normally
                return false;
            }
        });
        
        // Set listener
        webView.setListener(activity, listener);
        
        // Check network and load
        if (isNetworkAvailable(activity)) {
            // The first load depends on connectivity at call time; loadOfflinePage works here
            // because webView is already assigned.
            webView.loadUrl(URL);
        } else {
            loadOfflinePage();
        }
        
        // Set last, after the first load has been started.
        isInitialized = true;
    }
    
    /**
     * Check if URL is an external link
     */
    private static boolean isExternalLink(String url) {
        // Null or empty input is never external.
        if (url == null || url.isEmpty()) {
            return false;
        }
        
        // URLs on the main domain are never external
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host != null) {
                String normalizedHost = host.toLowerCase().replace("www.", "");
                if (normalizedHost.equals("shop.example")) {
                    // Same domain, not external
                    return false;
                }
            }
        } catch (Exception e) {
            // Invalid URL format, continue with other checks
        }
        
        // Normalize URLs for comparison
        String normalizedUrl = url.toLowerCase().trim();
        
        // Check each external link pattern against the actual URL
        for (String externalLink : EXTERNAL_LINKS) {
            String normalizedExternalLink = externalLink.toLowerCase().trim();
            
            // Check if the URL exactly matches any external link
            if (normalizedUrl.equals(normalizedExternalLink)) {
                return true;
            }
            
            // Check if URL starts with external link (for subdirectories)
            if (normalizedUrl.startsWith(normalizedExternalLink)) {
                return true;
            }
            
            // Compare hosts and paths
            try {
                Uri urlUri = Uri.parse(url);
                Uri externalUri = Uri.parse(externalLink);
                
                String urlHost = urlUri.getHost();
                String externalHost = externalUri.getHost();
                
                if (urlHost != null && externalHost != null) {
                    // If hosts match, check if URL path starts with external link path
                    if (urlHost.toLowerCase().replace("www.", "").equals(
                        externalHost.toLowerCase().replace("www.", ""))) {
                        
                        String urlPath = urlUri.getPath() != null ? urlUri.getPath().toLowerCase() : "";
                        String externalPath = externalUri.getPath() != null ? externalUri.getPath().toLowerCase() : "";
                        
                        // If external path is more specific and URL starts with it, it's external
                        if (!externalPath.isEmpty() && !externalPath.equals("/") && urlPath.startsWith(externalPath)) {
                            return true;
                        }
                        
                        // If external link is just the domain, any path on that host is external
                        if (externalPath.isEmpty() || externalPath.equals("/")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore URLs that cannot be parsed
            }
        }
        
        // No entry matched by prefix, host or path.
        return false;
    }
    
    /**
     * Check if host belongs to the main domain
     */
    private static boolean isMainDomain(String host) {
        if (host == null) {
            return false;
        }
        // The main host is parsed from URL on each call.
        String mainHost = Uri.parse(URL).getHost();
        if (mainHost == null) {
            return false;
        }
        String lowerHost = host.toLowerCase();
        String lowerMainHost = mainHost.toLowerCase();
        // Exact host or any subdomain: m.shop.example matches through the dot suffix, while
        // othershop.example does not, since the suffix needs the leading dot.
        return lowerHost.equals(lowerMainHost) || lowerHost.endsWith("." + lowerMainHost);
    }
    
    /**
     * Check if URL is a social media link that should open in external app
     */
    private static boolean isSocialMediaLink(String url) {
        // Substring tests over the whole URL, not only the host, so a match can come from a path
        // or query too.
        String lowerUrl = url.toLowerCase();
        return lowerUrl.contains("whatsapp.com") || lowerUrl.contains("wa.me") ||
               lowerUrl.contains("t.me") || lowerUrl.contains("telegram.me") ||
               lowerUrl.contains("instagram.com") ||
               lowerUrl.contains("youtube.com") || lowerUrl.contains("youtu.be") ||
               lowerUrl.contains("linkedin.com") ||
               lowerUrl.contains("twitter.com") ||
               lowerUrl.contains("tiktok.com") ||
               lowerUrl.contains("rubika.ir") ||
               lowerUrl.contains("eitaa.com") ||
               lowerUrl.contains("facebook.com");
    }
    
    /**
     * Open social media link in external app
     */
    private static void openSocialMediaLink(String url, Activity activity) {
        // These checks mirror isSocialMediaLink in the same order; the first match picks the
        // package, so a URL containing several fragments goes to the earliest one.
        String packageName = null;
        String lowerUrl = url.toLowerCase();
        
        // Determine which app to open based on URL
        if (lowerUrl.contains("whatsapp.com") || lowerUrl.contains("wa.me")) {
            packageName = "com.whatsapp";
        } else if (lowerUrl.contains("t.me") || lowerUrl.contains("telegram.me")) {
            packageName = "org.telegram.messenger";
        } else if (lowerUrl.contains("instagram.com")) {
            packageName = "com.instagram.android";
        } else if (lowerUrl.contains("youtube.com") || lowerUrl.contains("youtu.be")) {
            packageName = "com.google.android.youtube";
        } else if (lowerUrl.contains("linkedin.com")) {
            packageName = "com.linkedin.android";
        } else if (lowerUrl.contains("twitter.com")) {
            packageName = "com.twitter.android";
        } else if (lowerUrl.contains("tiktok.com")) {
            packageName = "com.zhiliaoapp.musically";
        } else if (lowerUrl.contains("rubika.ir")) {
            packageName = "ir.resaneh1.rubika";
        } else if (lowerUrl.contains("eitaa.com")) {
            packageName = "ir.eitaa.messenger";
        } else if (lowerUrl.contains("facebook.com")) {
            packageName = "com.facebook.katana";
        }
        
        // Try to open in the app, fallback to browser if app not installed
        boolean appOpened = false;
        if (packageName != null) {
            try {
                // Used only as an installed-app check: a non-null launch intent means the package
                // is present, after which a VIEW intent for the URL is aimed at that package.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName);
                    // NEW_TASK starts the target app in its own task rather than on top of this
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    appOpened = true;
                }
            } catch (Exception e) {
                // Could not launch the app, will fallback to browser
            }
        }
        
        // Fallback to browser if app is not installed
        if (!appOpened) {
            // Reached when no package matched, the app is absent, or starting it threw.
            openInBrowser(url, activity);
        }
    }
    
    /**
     * Open URL in external browser
     */
    private static void openInBrowser(String url, Activity activity) {
        // No package is set, so the system picks whichever app handles the URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        activity.startActivity(browserIntent);
    }
    
    /**
     * Get the WebView instance
     */
    public static AdvancedWebView getWebView() {
        // Null before initializeWebView and after destroyWebView.
        return webView;
    }
    
    /**
     * Destroy the WebView
     */
    public static void destroyWebView() {
        if (webView != null) {
            // Clearing isInitialized lets the next initializeWebView build a new view.
            webView.onDestroy();
            webView = null;
            isInitialized = false;
        }
    }
    
    /**
     * Check if network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Load offline page from assets
     */
    public static void loadOfflinePage() {
        if (webView != null) {
            // Does nothing when no view exists.
            webView.loadUrl("file:///android_asset/offline.html");
        }
    }
    
    /**
     * Check connection and load appropriate URL
     */
    public static void checkConnectionAndLoad(Context context) {
        // Reloads the start page or the offline page by current connectivity; does nothing before
        // initializeWebView or after destroyWebView.
        if (webView != null) {
            if (isNetworkAvailable(context)) {
                webView.loadUrl(URL);
            } else {
                loadOfflinePage();
            }
        }
    }
}
