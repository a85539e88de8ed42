/*
 * Hosts two stacked HybridWebViews from the layout, and only one is visible at a time: the main
 * one loads the members authentication page, and the loading one shows bundled asset pages. The
 * two views, the pending targetPage and lastPauseTime are static, so the web view client and the
 * JavaScript bridge can reach them without an activity instance. A notification intent either
 * loads its target page at once, when the main view is already visible, or parks it in targetPage.
 * The client then loads it after the first complete page load. Lifecycle callbacks pause and
 * resume location updates, stop beacon ranging, and reload the authentication page after fifteen
 * minutes in the background.
 */
package com.rennedex.rennedex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.rennedex.rennedex.core.HybridWebView;
import com.rennedex.rennedex.notifications.FcmBroadcastReceiver;

import base.BaseActivity;
import beacon.BeaconManager;
import location.LocationService;
import permission.PermissionHelper;
import startup.AppInitializer;
import util.WebViewHelper;

public class MainActivity extends BaseActivity {

    /**
     * Static, so other classes reach it through getMainWebView. It is reassigned on every
     * onCreate, and onRestoreInstanceState looks it up again if it is still null.
     */
    private static HybridWebView mainWebView; // primary WebView
    private static HybridWebView loadingWebView;  // secondary WebView

    /**
     * Notification target waiting for the main view. onNewIntent sets it when the main view is
     * hidden, and the client's onPageFinished opens it and clears it once progress reaches 100.
     */
    public static String targetPage;
    /**
     * Milliseconds from System.currentTimeMillis at the last onPause. 0 means there is no pending
     * check, so onResume skips the reload test.
     */
    public static long lastPauseTime = 0;

    public static WebView getMainWebView() {
        return mainWebView;
    }

    public static WebView getLoadingWebView() {
        return loadingWebView;
    }

    /**
     * Visibility changes are posted to the UI thread because callers such as the web view client
     * may not be on it. The visible view is shown first, then the other is hidden.
     */
    private void setViewVisibility(final WebView visibleView, final WebView hiddenView) {
        runOnUiThread(new Runnable() {
            public void run(){
                visibleView.setVisibility(WebView.VISIBLE); // load on top
                hiddenView.setVisibility(WebView.INVISIBLE);
            }
        });
    }

    public void showLoadingScreen(){
        // The loading page is requested before the switch, so it is the content shown once the
        // loading view becomes visible.
        loadingWebView.loadUrl("file:///android_asset/" + getString(R.string.loading_screen));
        setViewVisibility(loadingWebView, mainWebView);
    }

    public void showMainScreen(){
        setViewVisibility(getMainWebView(), getLoadingWebView());
    }

    /**
     * Accepts a relative reference with no scheme and no authority, such as "/mobile/x.jsp", or an
     * https URL on the members host. An "http" URL, another scheme, or a scheme-less "//host/x"
     * with an authority returns false.
     */
    private static boolean isMembersPage(String page) {
        Uri uri = Uri.parse(page);
        if (uri.getScheme() == null) {
            return uri.getAuthority() == null;
        }
        return "https".equalsIgnoreCase(uri.getScheme())
                && "members.rosterapp.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Before the main view exists, the back press is consumed and does nothing. Otherwise it walks
     * WebView history first and finishes the activity only when there is none.
     */
    @Override
    public void onBackPressed() {
        if (mainWebView != null) {
            if (mainWebView.canGoBack()){
                mainWebView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainApplication) this.getApplication()).setActivity(this);
        setContentView(R.layout.activity_main);

        // These lookups must follow setContentView, because showLoadingScreen below dereferences
        // both views.
        mainWebView = findViewById(R.id.webView1);
        loadingWebView = findViewById(R.id.webView2);

        // Present loading view first thing
        showLoadingScreen();

        WebViewHelper.isSessionCheckActive();

        AppInitializer.initialize(this);


        // Activate Push Notifications
        FcmBroadcastReceiver.activatePushNotifications(this);

        try {
            // If init throws IllegalStateException, the handler falls back to the shared instance
            // and stops its updates.
            LocationService.init(getApplicationContext());
        } catch (IllegalStateException e) {
            LocationService.getInstance().stopUpdates();
        }

        WebView.setWebContentsDebuggingEnabled(false);

        // Every cold start begins at the authentication page. The same URL is reloaded after a
        // long pause and by the client's error retry.
        mainWebView.loadUrl("https://members.rosterapp.example/authenticateAndroid.html");

        // A launch intent carrying a targetPage extra clears lastPauseTime, so the first onResume
        // skips the reload test. The notification action is routed through onNewIntent so both
        // launch paths share one handling.
        if (getIntent().getAction() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("targetPage") != null) {
                lastPauseTime = 0;
                if ("com.rennedex.rennedex.FcmBroadcastReceiver.action.LOAD_TARGET".equals(getIntent().getAction())) {
                    onNewIntent(getIntent());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((MainApplication) this.getApplication()).setActivity(null);
        BeaconManager.stopRanging();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is consumed (returns true) only when the main view exists; otherwise
        // default handling applies.
        if (mainWebView != null && keyCode == KeyEvent.KEYCODE_MENU) {
            WebViewHelper.handleMenuKey(mainWebView);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((MainApplication) this.getApplication()).setActivity(this);
        if (intent.getAction() != null
                && "com.rennedex.rennedex.FcmBroadcastReceiver.action.LOAD_TARGET".equals(intent.getAction())) {
            // landed here if previous activity was still running, when app was launched via notification
            Bundle extras = intent.getExtras();
            // Precondition: a LOAD_TARGET intent carries an extras bundle, since it is read here
            // without a null check.
            String target = (String) extras.get("targetPage");
            // Targets off the members site are dropped silently. A null target passes this check
            // and is either loaded or stored, and storing it clears any earlier pending target.
            if (target != null && !isMembersPage(target)) {
                return;
            }
            // The main view is made visible only by showMainScreen after a complete page load, so
            // a visible view can take the page now. A hidden one defers it to targetPage.
            if (getMainWebView() != null && getMainWebView().getVisibility() == WebView.VISIBLE) {
                lastPauseTime = 0;
                WebViewHelper.loadTargetPage(getMainWebView(), target);
            } else {
                targetPage = target;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Recorded for the fifteen-minute test in onResume.
        lastPauseTime = System.currentTimeMillis();
        LocationService.getInstance().pause();

        BeaconManager.stopRanging();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perm, int[] result) {
        super.onRequestPermissionsResult(requestCode, perm, result);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, perm, result);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // After recreation the static references can be null, so they are looked up again before
        // history is restored into the main view.
        if (mainWebView == null) {
            mainWebView = findViewById(R.id.webView1);
            loadingWebView = findViewById(R.id.webView2);
        }

        mainWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((MainApplication) this.getApplication()).setActivity(this);

        // Example: paused at t and resumed at t+900000 ms (15 min) or later reloads the
        // authentication page, while t+899999 keeps the current page. Either way the timestamp
        // goes back to 0.
        if (lastPauseTime != 0) {
            // reload the page if the app was paused for 15 minutes or more
            if ((System.currentTimeMillis() - lastPauseTime) >= 900000) {
                mainWebView.loadUrl("https://members.rosterapp.example/authenticateAndroid.html");
            }
            lastPauseTime = 0;
        }

        LocationService.getInstance().resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the main view's history is saved; the loading view is rebuilt by showLoadingScreen.
        mainWebView.saveState(outState);
    }
}
