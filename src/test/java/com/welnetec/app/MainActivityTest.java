/*
 * Starts MainActivity under Robolectric and checks, through WebViewManager's static view, what the
 * view loads and how its clients route links. start builds an activity, which has WebViewManager
 * create the view, and close destroys it after each test so that the next test gets a fresh view.
 * follow asks the installed WebViewClient about a link. opens also checks the intent that the
 * activity started for it. Network state is changed on the shadow ConnectivityManager that the app
 * queries.
 */
package com.welnetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import im.delight.android.webview.AdvancedWebView;

/** Starts the app as its users do, through MainActivity, one test a job of JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Asset URL that is expected whenever no active network is reported.
     */
    private static final String OFFLINE = "file:///android_asset/offline.html";

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup() runs the activity through create, start and resume. The controller is kept so
        // that close can destroy it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void close() {
        // Guards against a test that never started an activity.
        if (controller != null) {
            controller.destroy();
        }
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static ShadowWebView view() {
        return shadowOf(WebViewManager.getWebView());
    }

    /** What the view's client does with a link: true when the app takes it out of the view. */
    private static boolean follow(String url) {
        // Calls the String overload of shouldOverrideUrlLoading on the view's current client; true
        // means the app handled the link itself.
        return view().getWebViewClient().shouldOverrideUrlLoading(WebViewManager.getWebView(), url);
    }

    /** Follows a link that must leave the view, and checks the intent that the app starts for it. */
    private void opens(String action, String url) {
        assertTrue(follow(url));
        // Takes the next recorded intent off the shadow's queue, or null if none was started.
        // Later tests use that null to prove a link stayed in the view.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    @Test
    public void startShowsTheShopWithTheBridge() {
        MainActivity activity = start();
        AdvancedWebView webView = WebViewManager.getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The view is the first child of android.R.id.content, so setContentView placed it there
        // directly.
        assertSame(webView, content.getChildAt(0));
        assertEquals(WebViewManager.URL, view().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(view().getJavascriptInterface("AndroidInterface") instanceof WebAppInterface);

        // A second initialization keeps the same instance, so a view is built only when none
        // exists.
        WebViewManager.initializeWebView(activity, activity);
        assertSame(webView, WebViewManager.getWebView());
    }

    @Test
    public void startOfflineShowsTheOfflinePageFromTheAssets() throws Exception {
        // Set before start so that the very first load already sees no network.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertEquals(OFFLINE, view().getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("offline.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("No internet connection"));
        }
    }

    @Test
    public void checkConnectionAndLoadFollowsTheNetwork() {
        MainActivity activity = start();
        // Keeps Robolectric's default network info so that it can be restored below.
        NetworkInfo up = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertFalse(WebViewManager.isNetworkAvailable(activity));
        WebViewManager.checkConnectionAndLoad(activity);
        assertEquals(OFFLINE, view().getLastLoadedUrl());

        shadowOf(connectivity()).setActiveNetworkInfo(up);
        assertTrue(WebViewManager.isNetworkAvailable(activity));
        WebViewManager.checkConnectionAndLoad(activity);
        assertEquals(WebViewManager.URL, view().getLastLoadedUrl());
    }

    @Test
    public void phoneAndMailOpenTheirApps() {
        start();
        // tel: links go to the dialer with ACTION_DIAL, while mailto: links use ACTION_VIEW.
        opens(Intent.ACTION_DIAL, "tel:+989121234567");
        opens(Intent.ACTION_VIEW, "mailto:info@shop.example");
    }

    @Test
    public void storeLinksLeaveButMainDomainPagesStay() {
        start();
        // This subdomain leaves the view, while the main domain, its www host and another
        // subdomain stay inside, as the next three checks show.
        opens(Intent.ACTION_VIEW, "https://app.shop.example/download");

        assertFalse(follow("https://shop.example/cart"));
        assertFalse(follow("https://www.shop.example/product/12"));
        assertFalse(follow("https://blog.shop.example/"));
        // Null here proves that none of the three in-domain links started an activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void paymentOpensInTheBrowser() {
        start();
        // The payment gateway's host is sent to the browser as a plain VIEW intent.
        opens(Intent.ACTION_VIEW, "https://ipg.shaparak.ir/pay?id=7");
    }

    @Test
    public void socialLinkOpensTheAppWhenInstalled() {
        MainActivity activity = start();
        // Registers a launcher activity for this package, so the package manager reports the app
        // as installed and the link is aimed at that package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("org.telegram.messenger");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.telegram.messenger";
        info.activityInfo.name = "org.telegram.ui.LaunchActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);

        assertTrue(follow("https://t.me/shop"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("org.telegram.messenger", intent.getPackage());
        assertEquals(Uri.parse("https://t.me/shop"), intent.getData());
        // assertEquals on getFlags requires exactly FLAG_ACTIVITY_NEW_TASK, with no other flag
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void socialLinkFallsBackToTheBrowser() {
        start();
        // No launcher is registered for this site, so the link goes out as an ordinary VIEW
        // intent.
        opens(Intent.ACTION_VIEW, "https://www.instagram.com/shop");
    }

    @Test
    public void otherSitesOpenInTheBrowserAndEmptyLinksStay() {
        start();
        opens(Intent.ACTION_VIEW, "http://news.example.org/a");
        // An empty URL returns false and starts nothing.
        assertFalse(follow(""));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void popupWindowPagesLoadThroughTheMainView() {
        start();
        WebView webView = WebViewManager.getWebView();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // Passes the transport as the message's obj, as WebView does when a page opens a new
        // window. Here isDialog is false and isUserGesture is true.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(view().getWebChromeClient().onCreateWindow(webView, false, true, message));
        // onCreateWindow must put a new WebView into the transport and return true.
        WebView popup = transport.getWebView();
        assertNotSame(webView, popup);
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // An in-domain link inside the popup is loaded by the main view instead, and the popup
        // reports it as handled.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://shop.example/product/12"));
        assertEquals("https://shop.example/product/12", view().getLastLoadedUrl());
        // An outside link from the popup still leaves as a VIEW intent, as it would from the main
        // view.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://ipg.shaparak.ir/pay?id=7"));
        assertEquals(Uri.parse("https://ipg.shaparak.ir/pay?id=7"),
                shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void closeDestroysTheViewAndTheNextStartBuildsAnother() {
        start();
        AdvancedWebView first = WebViewManager.getWebView();
        // Destroying the activity runs WebViewManager.destroyWebView, which destroys this view and
        // clears the static reference.
        controller.destroy();
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNull(WebViewManager.getWebView());

        // A new start builds a different instance, so no destroyed view is reused.
        start();
        assertNotNull(WebViewManager.getWebView());
        assertNotSame(first, WebViewManager.getWebView());
    }
}
