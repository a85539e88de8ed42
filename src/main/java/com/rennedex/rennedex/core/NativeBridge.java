/*
 * Methods that page JavaScript calls through window.nativeRequest. They run on a WebView
 * background thread, so anything touching views or toasts is posted to the main looper. Calls map
 * onto PreferenceStore for session and notification data, BeaconManager for ranging,
 * LocationService for GPS updates, and the push receiver. Strings and JSON text are the only
 * exchange format, with JSON parse failures logged or swallowed rather than thrown to the page.
 * Most calls need MainApplication to hold an attached activity or application context and quietly
 * do nothing without one.
 */
package com.rennedex.rennedex.core;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.rennedex.rennedex.BuildConfig;
import com.rennedex.rennedex.MainActivity;
import com.rennedex.rennedex.MainApplication;
import com.rennedex.rennedex.notifications.FcmBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import beacon.BeaconManager;

import location.LocationService;

import permission.PermissionHelper;

import util.NetworkUtil;
import util.PreferenceStore;
import util.WebViewHelper;

class NativeBridge {

    @JavascriptInterface
    @Deprecated
    public double getAndroidAppVersion() { return Double.parseDouble(BuildConfig.VERSION_NAME); }

    @JavascriptInterface
    public String diagnostics(){
        try {
            // Return internet connectivity JSON data
            Context ctx = MainApplication.getAppContext();
            // Returns text such as {"inet":true}. The value is true when either mobile or Wi-Fi is
            // connected, and the method returns null only on JSONException.
            boolean inet = NetworkUtil.isMobileConnected(ctx) ||
                    NetworkUtil.isWifiConnected(ctx);

            JSONObject diag = new JSONObject();
            diag.put("inet", inet);

            return diag.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @JavascriptInterface
    public boolean shouldShowRebrandDialog() {
        // One-shot: the first call made with a context available sets the flag and returns true,
        // and every later call returns false.
        if (MainApplication.getAppContext() != null && !PreferenceStore.isRebrandDialogShown()) {
            PreferenceStore.setRebrandDialogShown(true);
            return true;
        }
        return false;
    }

    @JavascriptInterface
    @Deprecated
    public String getNotifications() {
        // Always returns an empty JSON object.
        return "{}";
    }

    @JavascriptInterface
    @Deprecated
    public void deleteNotification(String id) {
    }

    @JavascriptInterface
    @Deprecated
    public void openNotificationSettings() {
        if (MainApplication.getMainActivity() != null) {
            // Try to call default ringtone selection dialog
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, PreferenceStore.getNotificationToneUri());
            // Request code 5; the result reaches MainActivity.onActivityResult, which forwards
            // every result to PermissionHelper.
            MainApplication.getMainActivity().startActivityForResult(intent, 5);
        }
    }

    @JavascriptInterface
    public boolean startBeaconRanging() {
        // Returns true when the permission request has been issued, not when it is granted; the
        // outcome arrives later through onPermissionResult.
        final MainActivity activity = MainApplication.getMainActivity();
        if (activity != null) {
            // Check for Bluetooth permission
            final String bluetoothPermission;
            final String bluetoothAdminPermission;
            // From Android 12 (S) the runtime Bluetooth permissions are CONNECT and SCAN; earlier
            // releases use the legacy BLUETOOTH and BLUETOOTH_ADMIN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                bluetoothPermission = Manifest.permission.BLUETOOTH_CONNECT;
                bluetoothAdminPermission = Manifest.permission.BLUETOOTH_SCAN;
            } else {
                bluetoothPermission = Manifest.permission.BLUETOOTH;
                bluetoothAdminPermission = Manifest.permission.BLUETOOTH_ADMIN;
            }

            PermissionHelper
                    .request(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, bluetoothPermission, bluetoothAdminPermission)
                    .onResult(allGranted -> onPermissionResult(activity, allGranted));

            return true;
        } else {
            return false;
        }
    }

    public static void onPermissionResult(final MainActivity activity, final Boolean allGranted) {
        // The result callback may arrive off the UI thread, so it is handed to the main looper
        // before toasts and view calls run.
        postLocationResult(activity, allGranted);
    }

    private static void showLocationResult(final MainActivity activity, final Boolean allGranted) {
        // check whether the device has a bluetooth adapter
        boolean btenabled = true;
        // Only a missing adapter (null) is detected here; a present adapter counts as enabled
        // whether or not it is switched on.
        if(BluetoothAdapter.getDefaultAdapter() == null) {
            btenabled = false;
            Toast.makeText(activity,
                "Device bluetooth not enabled. Location services may not function " +
                    "properly without bluetooth turned on",
                Toast.LENGTH_LONG).show();
        }

        // Granted starts ranging even without an adapter, and only the confirmation toast depends
        // on one. Denied stops ranging and sends the main view back to the authentication page.
        if (allGranted) { // permission granted
            if (btenabled)
                Toast.makeText(activity, "Location Services granted", Toast.LENGTH_SHORT).show();
            BeaconManager.startRanging();
        } else { // permission denied or aborted by user
            BeaconManager.stopRanging();
            Toast.makeText(activity, "Location Services denied", Toast.LENGTH_LONG).show();
            // return back to authenticateAndroid.html page
            MainActivity.getMainWebView().loadUrl("https://members.rosterapp.example/authenticateAndroid.html");
        }
    }

    private static void postLocationResult(final MainActivity activity, final Boolean allGranted) {
        new Handler(Looper.getMainLooper()).post(() -> showLocationResult(activity, allGranted));
    }

    @JavascriptInterface
    public void stopBeaconRanging() {
        BeaconManager.stopRanging();
    }

    @JavascriptInterface
    public void startGPSRanging() {
        LocationService.getInstance().startUpdates();
    }

    @JavascriptInterface
    public void haltLocationUpdate() {
        LocationService.getInstance().stopUpdates();
    }

    @JavascriptInterface
    public String getLocationUpdate() {
        // The current task is serialised only while the service reports RUNNING. Otherwise the
        // literal text "null" is returned, which JSON.parse reads as null.
        if (LocationService.getInstance().getStatus() == AsyncTask.Status.RUNNING) {

            return LocationService.getInstance().getCurrentTask().toJson();

        } else {
            return "null";
        }
    }

    @JavascriptInterface
    public String getBeaconRangingUpdate() {

        // The status is always "ENABLED". A JSONException is swallowed and whatever was put so far
        // is returned, at least "{}".
        JSONObject result = new JSONObject();

        try {
            result.put("beacons", BeaconManager.getRangedBeacons());
            result.put("status", "ENABLED");
        } catch (JSONException e) {

        }

        return result.toString();
    }

    @JavascriptInterface
    @Deprecated
    public void setReceiveNotifications (String b) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; null or "yes"
        // gives false.
        boolean receive = Boolean.parseBoolean(b);
        NetworkUtil.log("sRN: " + receive);
        PreferenceStore.setReceiveNotifications(receive);
    }

    @JavascriptInterface
    public void push() {
        Context context = MainApplication.getAppContext();
        if (context != null) {
            FcmBroadcastReceiver.enablePushNotifications(context);
        }
    }

    @JavascriptInterface
    public void setBeaconRangingTarget(String beacons) {
        try {
            // Expects text such as {"beacons":[...]}. Malformed JSON or a missing "beacons" key is
            // only logged, and setTargets is not called.
            JSONObject jsonObj = new JSONObject(beacons);
            BeaconManager.setTargets(jsonObj.getJSONArray("beacons"));
        } catch (JSONException e) {
            NetworkUtil.log(e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    @Deprecated
    public void forwardLogin(String mobileUser) {
        NetworkUtil.log("Username: " + mobileUser);

        // Writes only when the name differs from the stored one; null is ignored.
        if (mobileUser != null && !mobileUser.equals(PreferenceStore.getMobileUser())) {
            NetworkUtil.log("Saving username...");
            PreferenceStore.setMobileUser(mobileUser);
        }
    }

    @JavascriptInterface
    public void notification_save(String value) {
        // The string is stored as given and is what notification_fetch returns later.
        PreferenceStore.saveNotifications(value);
    }

    @JavascriptInterface
    public String notification_fetch() {
        return PreferenceStore.getNotifications();
    }

    @JavascriptInterface
    public void updateApp() {
        if (MainApplication.getMainActivity() != null) {
            // A Play Store details link for this package, opened by ACTION_VIEW from the attached
            // activity.
            Uri u = Uri.parse("http://play.google.com/store/apps/details?id="
                    + "com.rennedex.rennedex");
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            MainApplication.getMainActivity().startActivity(i);
        }
    }

    @JavascriptInterface
    public void savePID (String pid) {
        // Same write-on-change rule as forwardLogin: null or an unchanged pid is skipped.
        if (pid != null && !pid.equals(PreferenceStore.getPid())) {
            NetworkUtil.log("Saving pid...");
            PreferenceStore.setPid(pid);
        }
    }

    @JavascriptInterface
    public void prefillUsername() {
        NetworkUtil.log("Prefilling username...");
        // The main view is read only on the UI thread after posting; it may be gone by then, hence
        // the null check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run(){
                WebView wv = MainActivity.getMainWebView();
                if (wv != null)
                    WebViewHelper.prefillUsername(wv, PreferenceStore.getMobileUser());
            }
        });
    }

    @JavascriptInterface
    public void logout() {
        // Only the token and pid are cleared. The stored user name and route id remain, so
        // prefillUsername still has a name to offer.
        PreferenceStore.setMobileToken(null);
        PreferenceStore.setPid(null);
    }
}
