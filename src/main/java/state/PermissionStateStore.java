/*
 * Records, for each permission, whether it was requested and whether it was granted. The values
 * live in the "permission_state" preferences under the permission name plus ".requested" or
 * ".granted". init must run before any getter or setter, and a permission never stored reads as
 * false for both.
 */
package state;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionStateStore {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("permission_state", Context.MODE_PRIVATE);
    }

    public static boolean wasRequested(String permission) {
        return prefs.getBoolean(permission + ".requested", false);
    }

    public static void setRequested(String permission, boolean requested) {
        // apply writes to disk in the background, but a following read already sees the new value.
        prefs.edit().putBoolean(permission + ".requested", requested).apply();
    }

    public static boolean isGranted(String permission) {
        return prefs.getBoolean(permission + ".granted", false);
    }

    public static void setGranted(String permission, boolean granted) {
        prefs.edit().putBoolean(permission + ".granted", granted).apply();
    }
}
