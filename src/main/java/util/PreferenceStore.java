/*
 * A static facade over the app's own shared preferences file. It stores string values (route ID,
 * mobile token and user, pid, saved notifications) and boolean flags, each under a fixed key. init
 * must run before any accessor, because prefs stays null until then. Absent strings read as null
 * and absent flags as false.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

public class PreferenceStore {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("rosterapp", Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return prefs.getString(key, null);
    }

    private static void put(String key, String value) {
        // apply persists in the background; the value is readable through prefs at once.
        prefs.edit().putString(key, value).apply();
    }

    private static boolean flag(String key) {
        return prefs.getBoolean(key, false);
    }

    private static void setFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static String getRouteId() { return get("routeId"); }

    public static void setRouteId(String routeId) { put("routeId", routeId); }

    /**
     * There is no getter for the token; HybridWebViewTest reads the "mobileToken" key directly.
     */
    public static void setMobileToken(String token) { put("mobileToken", token); }

    public static String getMobileUser() { return get("mobileUser"); }

    public static void setMobileUser(String user) { put("mobileUser", user); }

    public static String getPid() { return get("pid"); }

    public static void setPid(String pid) { put("pid", pid); }

    public static String getNotifications() { return get("notifications"); }

    public static void saveNotifications(String notifications) { put("notifications", notifications); }

    public static boolean isRebrandDialogShown() { return flag("rebrandDialogShown"); }

    public static void setRebrandDialogShown(boolean shown) { setFlag("rebrandDialogShown", shown); }

    public static boolean isReceiveNotifications() { return flag("receiveNotifications"); }

    public static void setReceiveNotifications(boolean receive) { setFlag("receiveNotifications", receive); }

    /**
     * Nothing is stored for the tone: it is always the system's default notification sound, which
     * FcmBroadcastReceiver sets on each notification.
     */
    public static Uri getNotificationToneUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
