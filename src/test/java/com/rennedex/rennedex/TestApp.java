/*
 * Resets the static state that Robolectric carries from one test to the next: LocationService's
 * singleton, the session-check runnable, and MainActivity's pending target page and last pause
 * time. It then builds and sets up a fresh MainActivity. ShadowLoadedWebView makes every WebView
 * report a progress of 100, so code that checks progress treats the page as loaded.
 */
package com.rennedex.rennedex;

import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import location.LocationService;
import util.WebViewHelper;

/** Starts the app afresh: Robolectric keeps static fields from one test to the next, a process doesn't. */
public class TestApp {

    public static ActivityController<MainActivity> start() {
        // Starting the activity calls LocationService.init, which throws if an instance from an
        // earlier test is still set.
        ReflectionHelpers.setStaticField(LocationService.class, "instance", null);
        ReflectionHelpers.setStaticField(WebViewHelper.class, "sessionCheck", null);
        // Without this, a target page or pause time left by an earlier test would change what
        // startup loads.
        MainActivity.targetPage = null;
        MainActivity.lastPauseTime = 0;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Robolectric's WebView reports no load progress: this one has loaded its page. */
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }
}
