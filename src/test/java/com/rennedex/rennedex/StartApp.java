/*
 * A manual runner with no assertions: it starts MainActivity and prints each view's last loaded
 * URL and whether it is visible. It builds the activity directly rather than through
 * TestApp.start, so statics are not reset first.
 */
package com.rennedex.rennedex;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric and prints what it shows: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup drives the activity through create, start and resume, so both views exist before
        // they are read.
        Robolectric.buildActivity(MainActivity.class).setup();
        show("main view", MainActivity.getMainWebView());
        show("loading view", MainActivity.getLoadingWebView());
    }

    private static void show(String name, WebView view) {
        System.out.println(name + ": " + shadowOf(view).getLastLoadedUrl()
                + (view.getVisibility() == WebView.VISIBLE ? " (visible)" : " (hidden)"));
    }
}
