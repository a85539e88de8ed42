/*
 * Runs a permission request for one PermissionConfig passed in the launching Intent and reports a
 * single success flag to PermissionResultRegistry under the caller's hash-code key. onCreate sorts
 * permissions that were asked for before and not granted into a rationale list or a denied list,
 * then asks the system for the permissions or skips straight to result handling.
 * onRequestPermissionsResult moves system denials into the denied list and shows a settings
 * dialog. onActivityResult rechecks the denied list after the user returns from settings and
 * reports the outcome. The two lists are shared across all three callbacks.
 */
package com.rennedex.rennedex.permissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

import results.PermissionResultRegistry;
import state.PermissionStateStore;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Request code for the real system permission request.
     */
    final int permissionRequestCode = 1002;
    /**
     * Marks the internal calls made directly from this class, so no system results need to be
     * processed.
     */
    final int completionCode = 1003;
    private PermissionConfig config = null;
    private int requestKey;

    /**
     * Permissions asked for before, not granted, and for which the system still offers a
     * rationale; any left at the end make the result false.
     */
    private final ArrayList<String> rationalePermissions = new ArrayList<>();
    private final ArrayList<String> deniedPermissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setFinishOnTouchOutside(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        Intent intent = getIntent();

        // Both extras are required; if either is missing, the activity closes without reporting to
        // the registry.
        if (!intent.hasExtra("REQUEST_KEY_AS_HASHCODE") || !intent.hasExtra("PERMISSIONS_TO_CHECK")) {
            finish();
            return;
        }

        config = intent.getParcelableExtra("PERMISSIONS_TO_CHECK");
        requestKey = intent.getIntExtra("REQUEST_KEY_AS_HASHCODE", 0);
        ArrayList<String> permissions = config.permissions;

        // A key of 0 is treated as absent, because 0 is the default passed to getIntExtra; an
        // empty list arrives here as null (see writeToParcel).
        if (permissions == null || requestKey == 0) {
            finish();
            return;
        }

        for (String permission : permissions) {
            boolean hasBeenRequested = PermissionStateStore.wasRequested(permission);
            boolean shouldShowRationale = shouldShowRequestPermissionRationale(permission);
            boolean isGranted = PermissionStateStore.isGranted(permission);

            // A permission that was never asked for, or that is marked granted, is only flagged as
            // requested and is not put in either list.
            if (hasBeenRequested && !isGranted) {
                (shouldShowRationale ? rationalePermissions : deniedPermissions).add(permission);
            } else {
                PermissionStateStore.setRequested(permission, true);
            }
        }

        // If every permission landed in deniedPermissions, the system is not asked again and the
        // settings dialog shows at once; otherwise the whole list is requested, including already
        // classified ones.
        if (permissions.size() != deniedPermissions.size()) {
            requestPermissions(permissions.toArray(new String[0]), permissionRequestCode);
        } else {
            onRequestPermissionsResult(completionCode, new String[0], new int[0]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The internal call passes empty arrays, so only real system results run the loop.
        if (requestCode != completionCode) {
            for (int i = 0; i < permissions.length; i++) {
                // A permission the system answered is no longer pending a rationale, whatever the
                // answer was.
                rationalePermissions.remove(permissions[i]);

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permissions[i]);
                } else {
                    PermissionStateStore.setGranted(permissions[i], true);
                }
            }
        }

        // The message fills messageFormat with the comma-joined labels; for example, a denied
        // BLUETOOTH_SCAN plus ACCESS_FINE_LOCATION on Android S+ gives "Nearby Devices, Location".
        // The dialog is not cancelable, so only its two buttons can end it.
        if (deniedPermissions.size() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage(String.format(config.messageFormat, String.join(", ", PermissionConfig.toLabels(deniedPermissions))))
                    .setPositiveButton(
                            config.positiveLabel,
                            (dialogInterface, i) -> {
                                openSettings(dialogInterface, i);
                            })
                    .setNegativeButton(
                            config.negativeLabel,
                            (dialogInterface, i) -> {
                                rejectRequest(dialogInterface, i);
                            }
                    ).setCancelable(
                            false
                    )
                    .show();

        } else {
            // With no denials, the completion path in onActivityResult is reused directly.
            onActivityResult(completionCode, 1, new Intent());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from settings, any denied permission the system now reports as granted
        // is dropped; requestCode and resultCode are ignored.
        Iterator<String> it = deniedPermissions.iterator();

        while (it.hasNext()) {
            if (ContextCompat.checkSelfPermission(this, it.next()) == PackageManager.PERMISSION_GRANTED) {
                it.remove();
            }
        }

        finish();
        PermissionResultRegistry.complete(requestKey, deniedPermissions.isEmpty() && rationalePermissions.isEmpty());
    }

    // The helper for the onRequestPermissionsResult method
    private void rejectRequest(DialogInterface dialogInterface, int i) {
        PermissionResultRegistry.complete(requestKey, false);
        finish();
    }

    // The helper for the onRequestPermissionsResult method
    private void openSettings(DialogInterface dialogInterface, int i) {
        // Opens the general settings screen; returning from it triggers onActivityResult with
        // request code 0.
        startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
