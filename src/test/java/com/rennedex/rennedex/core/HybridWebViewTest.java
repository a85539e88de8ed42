/*
 * Robolectric tests of the WebViewClient and WebChromeClient that MainActivity attaches to its
 * main view. They cover error pages with a ten-second retry, errors ignored for the loading view
 * and for sub-resources, the favicon stub, and tel, sms, mailto, maps and foreign links handed to
 * other apps. They also cover session cookies saved from members pages and alerts shown as
 * dialogs. The tests call the clients' callbacks directly and advance the main looper to run
 * posted and delayed work.
 */
package com.rennedex.rennedex.core;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennedex.rennedex.MainActivity;
import com.rennedex.rennedex.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.time.Duration;

import util.PreferenceStore;
import util.WebViewHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HybridWebViewTest {

    private static final String MEMBERS = "https://members.rosterapp.example";
    private static final String START = MEMBERS + "/authenticateAndroid.html";

    private Application app;
    private MainActivity activity;
    private WebView main;
    private WebView loading;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = TestApp.start().get();
        app = RuntimeEnvironment.getApplication();
        main = MainActivity.getMainWebView();
        loading = MainActivity.getLoadingWebView();
        client = shadowOf(main).getWebViewClient();
    }

    /**
     * Fires an error on a visible main view and checks that the loading view replaces it. It
     * checks that ten seconds later the start page is retried, then returns the page the loading
     * view was given for that error code.
     */
    private String errorPage(int errorCode) {
        activity.showMainScreen();
        // Resetting the loading view first means a code without its own page returns loading.html
        // rather than the previous call's error page.
        loading.loadUrl("file:///android_asset/loading.html");
        main.loadUrl(MEMBERS + "/mobile/app.jsp");
        client.onReceivedError(main, errorCode, "error", MEMBERS);
        // Runs the posted work that swaps the visible view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebView.VISIBLE, loading.getVisibility());
        assertEquals(WebView.INVISIBLE, main.getVisibility());
        // Ten seconds of looper time runs the delayed retry that reloads the start page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(START, shadowOf(main).getLastLoadedUrl());
        return shadowOf(loading).getLastLoadedUrl();
    }

    @Test
    public void loadErrorsShowTheirPageAndRetryAfterTenSeconds() {
        assertEquals("file:///android_asset/error_timeout.html", errorPage(WebViewClient.ERROR_TIMEOUT));
        // ERROR_UNKNOWN has no page of its own, so the loading view keeps loading.html.
        assertEquals("file:///android_asset/loading.html", errorPage(WebViewClient.ERROR_UNKNOWN));
        assertEquals("file:///android_asset/error_server_unreachable.html", errorPage(WebViewClient.ERROR_HOST_LOOKUP));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With Wi-Fi and mobile both disconnected, a timeout shows the no-internet page, so
        // connectivity is checked before the error code.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertEquals("file:///android_asset/error_no_internet.html", errorPage(WebViewClient.ERROR_TIMEOUT));
    }

    @Test
    public void errorsInTheLoadingViewAreIgnored() {
        main.loadUrl(MEMBERS + "/mobile/app.jsp");
        // An error in the loading view leaves it on loading.html, and no retry replaces the main
        // view's page afterwards.
        shadowOf(loading).getWebViewClient().onReceivedError(loading, WebViewClient.ERROR_TIMEOUT, "error", MEMBERS);
        assertEquals("file:///android_asset/loading.html", shadowOf(loading).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(MEMBERS + "/mobile/app.jsp", shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void onlyMainFrameErrorsShowTheErrorScreen() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "error"; }
        };
        activity.showMainScreen();
        for (boolean mainFrame : new boolean[]{false, true}) {
            // The proxy answers isForMainFrame with the loop's flag and every other method with
            // the logo's Uri, which stands as the request URL.
            client.onReceivedError(main, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                            "isForMainFrame".equals(method.getName()) ? mainFrame : Uri.parse(MEMBERS + "/logo.png")), error);
            shadowOf(Looper.getMainLooper()).idle();
            // A sub-resource error leaves the main view visible; only a main-frame error hides it.
            assertEquals(mainFrame ? WebView.INVISIBLE : WebView.VISIBLE, main.getVisibility());
        }
    }

    @Test
    public void faviconIsAnsweredWithAnEmptyImage() {
        // The favicon request gets a PNG response, while other paths return null so the WebView
        // loads them itself.
        assertEquals("image/png", client.shouldInterceptRequest(main, "/favicon.ico").getMimeType());
        assertNull(client.shouldInterceptRequest(main, "/mobile/app.jsp"));
    }

    /**
     * Checks whether shouldOverrideUrlLoading claimed the URL and returns the activity it started,
     * or null if none.
     */
    private Intent route(String url, boolean handled) {
        assertEquals(handled, client.shouldOverrideUrlLoading(main, url));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linksOutsideTheSiteOpenTheirApps() {
        Intent dial = route("tel:5551234", true);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // For sms and mailto links the started intent wraps the real one under EXTRA_INTENT.
        Intent sms = route("sms:5551234", true).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("5551234", sms.getStringExtra("address"));

        // The mailto query's subject, body and cc become the email intent's extras, with recipient
        // and cc as one-element arrays.
        Intent email = route("mailto:boss@example.com?subject=Shift&body=Swap&cc=hr@example.com", true)
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"boss@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Shift", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Swap", email.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"hr@example.com"}, email.getStringArrayExtra(Intent.EXTRA_CC));

        // The maps link returns false yet still starts a geo intent carrying the query, with the
        // space encoded as %20.
        assertEquals("geo:0,0?q=Main%20St", route("https://maps.google.com/?q=Main St", false).getDataString());

        // A link to another host is claimed, and the started ACTION_VIEW intent carries the
        // members site address as its data.
        Intent browser = route("https://other.example/page", true);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(MEMBERS, browser.getDataString());
    }

    @Test
    public void membersPagesSaveSessionCookiesOrStartTheSessionCheckOnce() {
        CookieManager cookies = CookieManager.getInstance();
        // Visiting the login-check page saves the ROUTEID cookie's value but doesn't start the
        // session check.
        cookies.setCookie(MEMBERS, "ROUTEID=route7");
        assertFalse(client.shouldOverrideUrlLoading(main, MEMBERS + "/j_security_check_login.jsp"));
        assertEquals("route7", PreferenceStore.getRouteId());
        assertFalse(WebViewHelper.isSessionCheckActive());

        // A members page starts the session check, which keeps polling through five seconds while
        // the mobile cookies are absent.
        assertFalse(client.shouldOverrideUrlLoading(main, MEMBERS + "/mobile/app.jsp"));
        assertTrue(WebViewHelper.isSessionCheckActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(WebViewHelper.isSessionCheckActive());

        // Once both mobile cookies exist, the next one-second check saves them and stops polling.
        cookies.setCookie(MEMBERS, "mobile_token=tok");
        cookies.setCookie(MEMBERS, "mobile_user=ann");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(WebViewHelper.isSessionCheckActive());
        assertEquals("ann", PreferenceStore.getMobileUser());
        // The token is read straight from the preferences because PreferenceStore has no getter
        // for it.
        assertEquals("tok", app.getSharedPreferences("rosterapp", 0).getString("mobileToken", null));
    }

    @Test
    public void alertIsShownAsScheduleManagementDialogAndConfirmed() {
        final boolean[] confirmed = {false};
        // The receiver records the JsResult's outcome, so confirmed becomes true only when the
        // dialog confirms the alert.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        shadowOf(main).getWebChromeClient().onJsAlert(main, MEMBERS, "Shift saved", result);
        shadowOf(Looper.getMainLooper()).idle();

        // The alert text becomes the dialog's message, and its positive button confirms the
        // JsResult.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Shift saved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }
}
