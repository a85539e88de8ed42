/*
 * Robolectric tests of MainActivity's screen handling. They cover the loading view shown while the
 * main view authenticates, location updates stopped on recreate, notification target pages
 * deferred until the page finishes and limited to the members host, back and menu keys, and a
 * reload after a long pause. Every test starts through TestApp.start, which resets static state,
 * and runs with a WebView shadow that reports full load progress.
 */
package com.rennedex.rennedex;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import location.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ShadowLoadedWebView.class)
public class MainActivityTest {

    /**
     * The main view loads this page first and returns to it after a long pause.
     */
    private static final String START = "https://members.rosterapp.example/authenticateAndroid.html";
    /**
     * Must match the action FcmBroadcastReceiver puts on the intent that a tapped notification
     * opens.
     */
    private static final String LOAD_TARGET = "com.rennedex.rennedex.FcmBroadcastReceiver.action.LOAD_TARGET";

    private ActivityController<MainActivity> controller;
    private WebView main;

    @Before
    public void setUp() {
        controller = TestApp.start();
        main = MainActivity.getMainWebView();
    }

    private static String url(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Reporting the page as finished is what makes MainActivity swap the loading view for the main
     * view in these tests.
     */
    private void finishPage() {
        shadowOf(main).getWebViewClient().onPageFinished(main, url(main));
    }

    @Test
    public void startShowsLoadingPageWhileMainViewAuthenticates() {
        WebView loading = MainActivity.getLoadingWebView();
        assertEquals("file:///android_asset/loading.html", url(loading));
        assertEquals(WebView.VISIBLE, loading.getVisibility());
        assertEquals(WebView.INVISIBLE, main.getVisibility());
        assertEquals(START, url(main));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Exactly one channel after startup shows that starting the activity creates the
        // notification channel.
        assertEquals(1, notifications.getNotificationChannels().size());
        assertNotNull(LocationService.getInstance());
    }

    @Test
    public void recreateStopsLocationUpdatesAndRestoresMainView() {
        // With fine location already granted, startUpdates starts the task directly instead of
        // going through PermissionActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService.getInstance().startUpdates();
        shadowOf(main).pushEntryToHistory("https://members.rosterapp.example/mobile/app.jsp");

        controller.recreate();

        // A null status means no task exists, so recreating the activity stopped the updates.
        assertNull(LocationService.getInstance().getStatus());
        assertEquals("https://members.rosterapp.example/mobile/app.jsp", MainActivity.getMainWebView().getUrl());
    }

    @Test
    public void targetPageWaitsForPageFinishedWhileMainViewIsHidden() {
        // While the main view is still hidden, the target is held back and the main view stays on
        // the start page.
        controller.newIntent(new Intent(LOAD_TARGET).putExtra("targetPage", "mobile/schedule.jsp"));
        assertEquals(START, url(main));

        finishPage();

        assertEquals(WebView.VISIBLE, main.getVisibility());
        assertEquals(WebView.INVISIBLE, MainActivity.getLoadingWebView().getVisibility());
        assertEquals("https://members.rosterapp.example/mobile/schedule.jsp", url(main));
        // The target is cleared once loaded, so it isn't loaded a second time.
        assertNull(MainActivity.targetPage);
    }

    @Test
    public void targetPageLoadsAtOnceWhenMainViewShowsAndOtherHostsAreIgnored() {
        finishPage();
        // A target on another host leaves the main view where it was, while one on the members
        // site loads at once.
        controller.newIntent(new Intent(LOAD_TARGET).putExtra("targetPage", "https://evil.example/x"));
        assertEquals(START, url(main));

        controller.newIntent(new Intent(LOAD_TARGET).putExtra("targetPage", "https://members.rosterapp.example/mobile/a.jsp"));
        assertEquals("https://members.rosterapp.example/mobile/a.jsp", url(main));
    }

    @Test
    public void backGoesBackInHistoryElseFinishesAndMenuKeyReachesThePage() {
        MainActivity activity = controller.get();
        // When the view can go back, back navigates its history instead of finishing the activity.
        shadowOf(main).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(main).getGoBackInvocations());

        // The menu key reaches the page as a 'menubutton' DOM event.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(shadowOf(main).getLastEvaluatedJavascript().contains("'menubutton'"));

        shadowOf(main).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseOfFifteenMinutesReloadsStartPage() {
        main.loadUrl("https://members.rosterapp.example/mobile/app.jsp");
        controller.pause().resume();
        assertEquals("https://members.rosterapp.example/mobile/app.jsp", url(main));

        controller.pause();
        // Moving the pause time back by 900000 ms makes the pause look 15 minutes long, which
        // triggers the reload; the short pause just before it kept the page.
        MainActivity.lastPauseTime -= 900000;
        controller.resume();
        assertEquals(START, url(main));
    }
}
