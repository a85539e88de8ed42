/*
 * Drives the bridge object that the main WebView exposes to page script as nativeRequest, calling
 * its methods directly as page script would and checking the effects through Robolectric shadows:
 * stored preferences, evaluated script, started intents, posted notifications, Bluetooth scan
 * callbacks and location listeners. Each test launches the app afresh in setUp, so the WebView and
 * bridge come from that launch. Permission-gated calls start a permission screen that the test
 * builds and answers itself, and work queued on the main looper runs only after idle() drains it,
 * so asserts follow those steps.
 */
package com.rennedex.rennedex.core;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennedex.rennedex.MainActivity;
import com.rennedex.rennedex.TestApp;
import com.rennedex.rennedex.permissions.PermissionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;

import util.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    /**
     * The page the WebView is expected to load after beacon permission is denied; the denial test
     * compares the last loaded URL with it exactly.
     */
    private static final String START = "https://members.rosterapp.example/authenticateAndroid.html";
    /**
     * Lowercase dashed form; advertisement() writes its bytes into the scan record and the target
     * is sent uppercased, yet the test expects a match reported back in this lowercase form.
     */
    private static final String IBEACON_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private Application app;
    private ActivityController<MainActivity> controller;
    private WebView main;
    private NativeBridge bridge;

    @Before
    public void setUp() {
        // The returned controller is kept because later tests pause, resume and send new intents
        // to MainActivity through it.
        controller = TestApp.start();
        app = RuntimeEnvironment.getApplication();
        main = MainActivity.getMainWebView();
        // The bridge is taken from the interfaces registered on the WebView, so the tests exercise
        // the same instance page script would reach.
        bridge = (NativeBridge) shadowOf(main).getJavascriptInterface("nativeRequest");
    }

    private static void idle() {
        // Runs everything posted to the main looper so far; bridge calls and broadcasts that post
        // work take effect only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void versionAndDiagnostics() throws Exception {
        // Compared as a double with zero tolerance, so any change to the reported version breaks
        // this.
        assertEquals(3.6, bridge.getAndroidAppVersion(), 0);
        assertTrue(new JSONObject(bridge.diagnostics()).getBoolean("inet"));
        // With nothing posted, notifications come back as an empty JSON object string, not null.
        assertEquals("{}", bridge.getNotifications());
    }

    @Test
    public void savedValuesComeBackAndLogoutClearsThem() {
        bridge.notification_save("[{\"id\":1}]");
        assertEquals("[{\"id\":1}]", bridge.notification_fetch());

        // The name holds both quote kinds so the assertion below can show double quotes are
        // backslash-escaped inside a double-quoted literal while single quotes stay as they are.
        bridge.forwardLogin("ann \"o'neil\"");
        bridge.prefillUsername();
        idle();
        // prefillUsername posts script to the WebView, hence the idle() above; the script must
        // name the j_username field.
        assertTrue(shadowOf(main).getLastEvaluatedJavascript().contains("'j_username'"));
        assertTrue(shadowOf(main).getLastEvaluatedJavascript().contains("\"ann \\\"o'neil\\\"\""));

        // A token is stored so logout has something to clear; the check afterwards reads the
        // rosterapp preferences file directly rather than through PreferenceStore.
        PreferenceStore.setMobileToken("tok");
        bridge.savePID("p1");
        assertEquals("p1", PreferenceStore.getPid());
        bridge.logout();
        assertNull(PreferenceStore.getPid());
        assertNull(app.getSharedPreferences("rosterapp", 0).getString("mobileToken", null));
    }

    @Test
    public void rebrandDialogIsShownOnce() {
        // The first call reports true and records the showing; the second, in the same fresh app,
        // reports false.
        assertTrue(bridge.shouldShowRebrandDialog());
        assertFalse(bridge.shouldShowRebrandDialog());
    }

    @Test
    public void tonePickerAndStoreLink() {
        // Starts the system ringtone picker with the default notification tone preselected.
        bridge.openNotificationSettings();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        // updateApp starts an activity whose data is the store listing for this package.
        bridge.updateApp();
        assertEquals("http://play.google.com/store/apps/details?id=com.rennedex.rennedex",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushMessageIsPostedOnlyWhileReceivingAndOpensItsTarget() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A push broadcast carrying title, body and a page path relative to the site.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Roster").putExtra("body", "New shift").putExtra("targetPage", "/mobile/shift.jsp");
        // With receiving switched off by the string false, the broadcast must post nothing.
        bridge.setReceiveNotifications("false");
        app.sendBroadcast(message);
        idle();
        assertEquals(0, shadowOf(notifications).size());

        // push() switches receiving back on, so the same broadcast now posts a notification whose
        // text is the body.
        bridge.push();
        app.sendBroadcast(message);
        idle();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New shift", shadowOf(posted).getContentText());

        // The main screen is shown first, then the notification's saved intent arrives as a new
        // intent; the relative path is resolved against the site origin to give the full shift
        // page URL.
        controller.get().showMainScreen();
        controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals("https://members.rosterapp.example/mobile/shift.jsp", shadowOf(main).getLastLoadedUrl());
    }

    /** Answers the permission screen that the bridge started, as the system prompt would. */
    private PermissionActivity answerPermissionScreen(int result) {
        // Builds the screen from the intent the bridge started, reads what it asked for and feeds
        // every permission the same result, 0 for granted or -1 for denied, with 1002 as the
        // request code.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        // A grant is also applied to the shadow app, so later checks of the real permission state
        // agree with the answer.
        if (result == 0) {
            shadowOf(app).grantPermissions(asked);
        }
        screen.onRequestPermissionsResult(1002, asked, results);
        idle();
        return screen;
    }

    /**
     * The record has a fixed six-byte header, the 16 UUID bytes at offsets 6 to 21, the major
     * written into byte 23 and a minor of 7 at byte 25; unset bytes stay zero.
     */
    private static ScanResult advertisement(BluetoothAdapter adapter, int major, int rssi) {
        byte[] bytes = new byte[27];
        byte[] head = {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, bytes, 0, head.length);
        String hex = IBEACON_UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits, such as f7, becomes one byte; the cast keeps values above
            // 127 as their signed bit pattern.
            bytes[6 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        bytes[23] = (byte) major;
        bytes[25] = 7;
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    @Test
    public void grantedBeaconRangingReportsMatchingTargetsUntilStopped() throws Exception {
        // Returns true at once; the permission screen it starts is then answered as granted, which
        // shows the granted toast.
        assertTrue(bridge.startBeaconRanging());
        answerPermissionScreen(0);
        assertEquals("Location Services granted", ShadowToast.getTextOfLatestToast());

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        Set<ScanCallback> scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        // The target names major 1 only, so of the two results below just the -60 one is kept,
        // even though the major 2 result has the stronger signal.
        bridge.setBeaconRangingTarget("{\"beacons\":[{\"uuid\":\"" + IBEACON_UUID.toUpperCase() + "\",\"major\":1}]}");
        scans.iterator().next().onScanResult(0, advertisement(adapter, 1, -60));
        scans.iterator().next().onScanResult(0, advertisement(adapter, 2, -50));

        // The kept beacon reports its UUID in lowercase form, minor 7 and rssi -60.
        JSONArray beacons = new JSONObject(bridge.getBeaconRangingUpdate()).getJSONArray("beacons");
        assertEquals(1, beacons.length());
        assertEquals(IBEACON_UUID, beacons.getJSONObject(0).getString("uuid"));
        assertEquals(7, beacons.getJSONObject(0).getInt("minor"));
        assertEquals(-60, beacons.getJSONObject(0).getInt("rssi"));

        // Stopping removes the scan callback and empties the reported list.
        bridge.stopBeaconRanging();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(0, new JSONObject(bridge.getBeaconRangingUpdate()).getJSONArray("beacons").length());
    }

    @Test
    public void deniedBeaconRangingStopsAndReturnsToTheStartPage() {
        // A page other than START is loaded first so the return to START after denial can be seen.
        main.loadUrl("https://members.rosterapp.example/mobile/app.jsp");
        bridge.startBeaconRanging();
        answerPermissionScreen(-1);

        // Denial shows a dialog naming the permissions asked for; pressing its negative button
        // gives up, which shows the denied toast and loads START.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The permission(s) Location, Nearby Devices is required"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("Location Services denied", ShadowToast.getTextOfLatestToast());
        assertEquals(START, shadowOf(main).getLastLoadedUrl());
    }

    /**
     * Fixes differ only by latitude, with fixed longitude, 5 m accuracy and time 1000, so the test
     * can tell which fix was reported.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-122.0);
        location.setAccuracy(5);
        location.setTime(1000);
        return location;
    }

    @Test
    public void gpsRangingGivesTheLatestFixPausesWithTheAppAndHalts() throws Exception {
        // Granted up front so startGPSRanging can register its listener at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        bridge.startGPSRanging();
        // Before any fix arrives, the update is the string null.
        assertEquals("null", bridge.getLocationUpdate());

        shadowOf(locations).simulateLocation(fix(37.1));
        shadowOf(locations).simulateLocation(fix(37.2));
        idle();
        // Only the latest fix is kept: after 37.1 then 37.2 the latitude read back is 37.2.
        JSONObject update = new JSONObject(bridge.getLocationUpdate());
        assertEquals(37.2, update.getDouble("latitude"), 0);
        assertEquals(5, update.getDouble("accuracy"), 0);
        assertEquals(1000, update.getLong("time"));

        // Pausing the activity removes the listener and resuming adds exactly one back, so ranging
        // follows the activity lifecycle.
        controller.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        // Halting clears the stored fix as well as the listener.
        bridge.haltLocationUpdate();
        assertEquals("null", bridge.getLocationUpdate());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsRangingAsksForLocationPermissionFirst() {
        // Without permission nothing is registered and no fix is reported; a listener appears only
        // once the started permission screen is answered as granted.
        bridge.startGPSRanging();
        assertEquals("null", bridge.getLocationUpdate());
        assertEquals(0, shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());

        answerPermissionScreen(0);
        assertEquals(1, shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
    }
}
