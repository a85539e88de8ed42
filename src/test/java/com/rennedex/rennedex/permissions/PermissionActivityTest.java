/*
 * Covers a permission already marked as requested: the permission screen makes no system request
 * and shows a dialog whose positive button opens system settings for a result. The callback handed
 * to PermissionHelper.request stays unset while settings is open and, when settings returns,
 * reports the permission's actual state.
 */
package com.rennedex.rennedex.permissions;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.rennedex.rennedex.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import permission.PermissionHelper;
import state.PermissionStateStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void permissionDeniedBeforeSkipsThePromptAndSettingsCanGrantIt() {
        TestApp.start();
        Application app = RuntimeEnvironment.getApplication();
        // Marks fine location as requested before, the state this test depends on.
        PermissionStateStore.setRequested(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // One-element array so the lambda can store the answer; null means the callback has not
        // run.
        Boolean[] granted = {null};
        PermissionHelper.request(app, Manifest.permission.ACCESS_FINE_LOCATION).onResult(g -> granted[0] = g);

        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.SETTINGS", settings.getAction());
        assertNull(granted[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Even with result code 0 the callback gets TRUE, because the permission was granted just
        // before the result came back.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Boolean.TRUE, granted[0]);
    }
}
