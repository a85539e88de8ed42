/*
 * Sets up PermissionStateStore from the activity's application context before any permission state
 * is read.
 */
package startup;

import android.app.Activity;

import state.PermissionStateStore;

public class AppInitializer {

    public static void initialize(Activity activity) {
        PermissionStateStore.init(activity.getApplicationContext());
    }
}
