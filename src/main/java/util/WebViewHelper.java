/*
 * Helpers for the WebView that hosts the members site: cookie-header parsing, dial and email
 * intents, resolving target pages against the site, and script snippets run in the page.
 * startSessionCheck polls the site's cookies on the main looper once a second until both
 * mobile_token and mobile_user exist. It then saves them to PreferenceStore and clears
 * sessionCheck, which is what isSessionCheckActive reports.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;

import java.net.URI;

public class WebViewHelper {

    private static final String MEMBERS_SITE = "https://members.rosterapp.example/";
    private static final long SESSION_CHECK_INTERVAL = 1000;

    private static Runnable sessionCheck;

    public static String getCookieValue(String cookieHeader, String name) {
        if (cookieHeader == null) return null;
        for (String cookie : cookieHeader.split(";")) {
            // A limit of 2 keeps any '=' inside the value, so "a=b=c" gives name a and value
            // "b=c"; entries without '=' are skipped and the first matching name wins.
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    public static Intent createDialIntent(Uri uri) {
        return new Intent(Intent.ACTION_DIAL, uri);
    }

    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }

    public static void loadTargetPage(WebView view, String target) {
        if (target != null) {
            // URI.resolve joins a relative target to the site root, so "mobile/schedule.jsp"
            // becomes the site's /mobile/schedule.jsp, while an absolute URL replaces the base
            // entirely.
            view.loadUrl(URI.create(MEMBERS_SITE).resolve(target).toString());
        }
    }

    public static void prefillUsername(WebView view, String user) {
        // JSONObject.quote turns the name into a quoted, escaped JavaScript string literal, so
        // quotes or backslashes in it stay inside the literal.
        view.evaluateJavascript("var f = document.getElementsByName('j_username')[0]; if (f) f.value = "
                + JSONObject.quote(user) + ";", null);
    }

    public static void handleMenuKey(WebView view) {
        view.evaluateJavascript("document.dispatchEvent(new Event('menubutton'));", null);
    }

    public static boolean isSessionCheckActive() {
        return sessionCheck != null;
    }

    public static void startSessionCheck(Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        sessionCheck = new Runnable() {
            public void run() {
                // getCookie returns every cookie for the site as one "a=1; b=2" header, or null,
                // which getCookieValue turns into null.
                String cookie = CookieManager.getInstance().getCookie(MEMBERS_SITE);
                String mobileToken = getCookieValue(cookie, "mobile_token");
                String mobileUser = getCookieValue(cookie, "mobile_user");
                if (mobileToken != null && mobileUser != null) {
                    PreferenceStore.setMobileToken(mobileToken);
                    PreferenceStore.setMobileUser(mobileUser);
                    // Clearing the field without posting again ends the polling, and
                    // isSessionCheckActive then reports false.
                    sessionCheck = null;
                } else {
                    handler.postDelayed(this, SESSION_CHECK_INTERVAL);
                }
            }
        };
        // The first check runs on a later turn of the main loop, so isSessionCheckActive is
        // already true when this method returns.
        handler.post(sessionCheck);
    }
}
