/*
 * A WebView inflated from the layout that enables JavaScript, exposes NativeBridge as
 * "nativeRequest", tags the user agent with the app version, and installs one shared client and
 * alert handler. The client treats only the view with id webView1 as the main view. Main-frame
 * load errors switch to the loading view with an asset error page and retry the authentication
 * page after ten seconds. A complete load reveals the main view and opens any pending notification
 * target. Navigation is sorted by scheme and host: tel, sms and mailto go to other apps, members
 * pages stay in the view while session cookies are copied to PreferenceStore, and other hosts open
 * outside.
 */
package com.rennedex.rennedex.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.rennedex.rennedex.BuildConfig;
import com.rennedex.rennedex.MainActivity;
import com.rennedex.rennedex.MainApplication;
import com.rennedex.rennedex.R;

import util.NetworkUtil;
import util.PreferenceStore;
import util.WebViewHelper;

public class HybridWebView extends WebView {

    /**
     * One client class serves both views; every main-view-only behaviour is keyed on the webViewId
     * captured at construction.
     */
    public static class MainWebViewClient extends WebViewClient {
        private boolean isMainWebView(WebView view) {
            // Uses the id copied in initWebView, so the loading view (webView2) skips error
            // handling and the page-finished work.
            return ((HybridWebView) view).webViewId == R.id.webView1;
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            if (!isMainWebView(view)) return;

            Context appCtx = view.getContext().getApplicationContext();
            final WebView loadingView = MainActivity.getLoadingWebView();
            final WebView mainView = MainActivity.getMainWebView();

            Log.d("RosterApp", "failingUrl: " + failingUrl + ", desc: " + description + ", error code: " + errorCode);

            // Check network connectivity: if offline, show the no-internet page
            if (!NetworkUtil.isWifiConnected(appCtx) && !NetworkUtil.isMobileConnected(appCtx)) {
                loadingView.loadUrl("file:///android_asset/" + appCtx.getString(R.string.error_no_internet));
            } else {
                // Check error code
                switch (errorCode) {
                    case WebViewClient.ERROR_TIMEOUT: // -8
                        loadingView.loadUrl("file:///android_asset/" + appCtx.getString(R.string.error_timeout));
                        break;
                    // No error page is loaded for this code, so the loading view keeps its current
                    // content. The visibility switch and the retry below still run.
                    case WebViewClient.ERROR_UNKNOWN: // -1
                        break;
                    default:
                        Log.d("RosterApp", "SERVER UNREACHABLE");
                        loadingView.loadUrl("file:///android_asset/" + appCtx.getString(R.string.error_server_unreachable));
                        break;
                }
            }

            // make loading view visible if not already
            if (loadingView.getVisibility() == WebView.INVISIBLE) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        loadingView.setVisibility(WebView.VISIBLE);
                        mainView.setVisibility(WebView.INVISIBLE);
                    }
                });
            }

            // Retry connection (after 10 seconds, don't get stuck on the error screen)
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.loadUrl("https://members.rosterapp.example/authenticateAndroid.html");
                }
            }, 10000);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only the path of the request URL is passed on, so the favicon test sees
            // "/favicon.ico" without host or query string.
            return shouldInterceptRequest(view, request.getUrl().getPath());
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures are ignored; only main-frame errors reach the error screen.
            if (request.isForMainFrame()) onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }


        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Case-insensitive: "/Favicon.ICO" matches too. The match is answered locally with a
            // response that has no encoding and no data instead of being fetched, and every other
            // request returns null and loads normally.
            if (url != null && url.toLowerCase().endsWith("/favicon.ico")) {
                try {
                    return new WebResourceResponse("image/png", null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (isMainWebView(view)) {
                // Only a load that reports progress 100 reveals the main view and opens the
                // pending target. The target is cleared right after, so it opens once.
                if (view.getProgress() == 100) {
                    MainApplication.getMainActivity().showMainScreen();
                    if (MainActivity.targetPage != null) {
                        WebViewHelper.loadTargetPage(view, MainActivity.targetPage);
                        MainActivity.targetPage = null;
                    }
                }
            }

        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse error) {
            // Logs only; HTTP error statuses do not switch to the error screen.
            Log.d("RosterApp", "API 23 onReceivedHttpError url:" + req.getUrl()
                    + " statusCode:" + error.getStatusCode() + ", reason: " + error.getReasonPhrase());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            Context context = view.getContext();

            // Phone numbers
            if (url.startsWith("tel:")) {
                context.startActivity(WebViewHelper.createDialIntent(uri));
                return true;
            }

            // SMS messaging
            if (url.startsWith("sms:")) {
                // The number comes from the scheme-specific part, so "sms:5551234" gives
                // "5551234". The data URI is a bare "sms:" and the number travels in the address
                // extra.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("sms:"), "vnd.android-dir/mms-sms");
                intent.putExtra("android.intent.extra.TEXT", "");
                intent.putExtra("address", uri.getSchemeSpecificPart());

                context.startActivity(Intent.createChooser(intent, ""));
                return true;
            }

            // Email messaging
            if (url.startsWith("mailto:")) {
                // With no attached activity the mailto link is still consumed and nothing opens.
                // Parse or start failures are only logged.
                if (MainApplication.getMainActivity() != null) {
                    try {
                        MailTo mt = MailTo.parse(url);
                        context.startActivity(
                                Intent.createChooser(
                                        WebViewHelper.createEmailIntent(
                                                mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()
                                        ),
                                        "Send an email to " + mt.getTo()
                                )
                        );
                    } catch (Exception e) { Log.d("RosterApp", "MAILTO FAILED: " + e); }
                }
                return true;
            }

            // Restrict requests headed outside the members site
            String cookie = CookieManager.getInstance().getCookie("https://members.rosterapp.example");

            // route id save
            if (PreferenceStore.getRouteId() == null)
            {
                // Stored once: an existing route id is never overwritten here.
                String routeid = WebViewHelper.getCookieValue(cookie, "ROUTEID");
                if (routeid != null) {
                    PreferenceStore.setRouteId(routeid);
                }
            }

            if ("members.rosterapp.example".equalsIgnoreCase(uri.getHost())) {

                String path = uri.getPath();

                Log.d("RosterApp", "URI PATH: " + path);

                // The root path, or no path at all, loads without touching cookies or the session
                // check.
                if (path == null || "/".equals(path)) {
                    // We allow the webview to load the initial page
                } else {
                    String mobileToken = WebViewHelper.getCookieValue(cookie, "mobile_token");
                    String mobileUser = WebViewHelper.getCookieValue(cookie, "mobile_user");

                    // The server sets these when a user logs on
                    if (mobileToken != null && mobileUser != null) {
                        PreferenceStore.setMobileToken(mobileToken);
                        PreferenceStore.setMobileUser(mobileUser);
                    }

                    // Either way the members page loads in the view. The only difference is that,
                    // without the login path or both cookies, a session check is started unless
                    // one is already active.
                    if ("/j_security_check_login.jsp".equalsIgnoreCase(path) || (mobileToken != null && mobileUser != null)) {
                        "/mobile/app.jsp".compareTo(path);
                    } else {
                        if (!WebViewHelper.isSessionCheckActive()) {
                            WebViewHelper.startSessionCheck(context.getApplicationContext());
                        }
                        return false;
                    }
                }
            } else if ("maps.google.com".equalsIgnoreCase(uri.getHost())) {
                // Google maps
                String q = uri.getQueryParameter("q");
                // Example: q "Main St" becomes "geo:0,0?q=Main%20St" and opens in the Maps app
                // package. The method still returns false below, so the WebView also loads the
                // original link, and a link without q simply loads in the view.
                if (q != null) {
                    Uri gmapUri = Uri.parse(String.format("geo:0,0?q=%s", Uri.encode(q)));
                    Intent intent = new Intent(Intent.ACTION_VIEW, gmapUri);
                    intent.setPackage("com.google.android.apps.maps");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainApplication.getAppContext().startActivity(intent);
                }
            } else {
                // Any other host sends the members site root, not the clicked URL, to an outside
                // viewer and keeps the view where it is. With no application context, the URL
                // loads in the view instead.
                if (MainApplication.getAppContext() != null) {
                    NetworkUtil.log("Opening in browser, hostname mismatch");
                    Uri siteUri = Uri.parse("https://members.rosterapp.example");
                    Intent intent = new Intent(Intent.ACTION_VIEW, siteUri);
                    // Set the flag to run this activity in a new task context
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainApplication.getAppContext().startActivity(intent);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * -1 until initWebView copies the inflated id. The constructor always calls it, so views built
     * from the layout carry their layout id.
     */
    private int webViewId = -1;

    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // Returning true at once leaves the page's alert call waiting until result.confirm
                // runs from the OK button. The dialog is not cancelable, so OK is the only way to
                // release it.
                view.post(new Runnable() {
                    public void run() {
                        // The dialog is built on the attached activity rather than on the view's
                        // own context.
                        new AlertDialog.Builder(MainApplication.getMainActivity())
                                .setTitle("Schedule Management")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });

                return true;
            }
        };
    }

    protected void initWebView(Context context) {
        // getId already holds the layout id here, because the super constructor reads the inflated
        // attributes before initWebView runs.
        this.webViewId = getId();
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The bridge is reachable from every page loaded in either view as window.nativeRequest.
        addJavascriptInterface(new NativeBridge(), "nativeRequest");
        // With VERSION_NAME "3.6", " rosterapp-android/3.6" is appended to the default agent
        // string.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " rosterapp-android/" + BuildConfig.VERSION_NAME);
        // This setting is static and process-wide; MainActivity.onCreate sets it to false after
        // inflation, and the later call wins.
        WebView.setWebContentsDebuggingEnabled(true);

        setWebViewClient(new MainWebViewClient());
        setWebChromeClient(createChromeClient());
    }

    // this is a must, as the WebView will be inflated from xml
    public HybridWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }
}
