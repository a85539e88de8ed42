/*
 * Builds permission requests that PermissionActivity carries out. request captures the context and
 * permission names. onResult stores the callback in PermissionResultRegistry under the request's
 * hash code and starts PermissionActivity with that key and a PermissionConfig. The result reaches
 * the callback only when something calls PermissionResultRegistry.complete with the same key.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rennedex.rennedex.permissions.PermissionActivity;
import com.rennedex.rennedex.permissions.PermissionConfig;
import com.rennedex.rennedex.permissions.PermissionConfig.PermissionKind;

import java.util.Arrays;
import java.util.function.Consumer;

import results.PermissionResultRegistry;

public class PermissionHelper {

    public static class Request {
        private final Context context;
        private final String[] permissions;

        Request(Context context, String[] permissions) {
            this.context = context;
            this.permissions = permissions;
        }

        public void onResult(Consumer<Boolean> callback) {
            // The kind starts as LOCATION; any name with the Bluetooth prefix switches it to
            // BLUETOOTH for good, so ACCESS_FINE_LOCATION plus BLUETOOTH_SCAN gives BLUETOOTH.
            PermissionKind kind = PermissionKind.LOCATION;
            for (String permission : permissions) {
                if (permission.startsWith("android.permission.BLUETOOTH")) {
                    kind = PermissionKind.BLUETOOTH;
                }
            }
            PermissionConfig config = new PermissionConfig(kind);
            // Whatever list the kind's config starts with is replaced by exactly the requested
            // names.
            config.permissions.clear();
            config.permissions.addAll(Arrays.asList(permissions));

            // Request keeps Object's hashCode, and the callback is registered before the activity
            // starts, so no result can arrive ahead of it.
            PermissionResultRegistry.register(hashCode(), callback);
            Intent intent = new Intent(context, PermissionActivity.class)
                    .putExtra("REQUEST_KEY_AS_HASHCODE", hashCode())
                    .putExtra("PERMISSIONS_TO_CHECK", config);
            // Starting an activity from a context that isn't an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static Request request(Context context, String... permissions) {
        return new Request(context, permissions);
    }

    // Permission results come back through PermissionActivity, not through the calling activity.
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] results) {
    }
}
