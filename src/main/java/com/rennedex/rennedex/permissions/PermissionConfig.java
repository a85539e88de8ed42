/*
 * Describes which permissions to request and the text of the denial dialog, built from a
 * PermissionKind and handed to PermissionActivity as a Parcelable Intent extra. writeToParcel and
 * the Parcel constructor must keep the same order: a flag byte, the permission list, then
 * messageFormat, negativeLabel and positiveLabel. toLabels turns permission names into the
 * readable names that fill the %s in messageFormat.
 */
package com.rennedex.rennedex.permissions;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PermissionConfig implements Parcelable {

    public enum PermissionKind {
        LOCATION,
        BLUETOOTH
    }

    public ArrayList<String> permissions = new ArrayList<>();
    public String positiveLabel = "Settings";
    public String negativeLabel = "Back";
    public String messageFormat = "%s";
    /**
     * Only permissions listed here get a label; ACCESS_COARSE_LOCATION and BLUETOOTH_ADMIN have
     * none, so they are left out of the dialog text.
     */
    static final HashMap<String, String> permissionLabels = new HashMap<String, String>() {
        {
            put("android.permission.ACCESS_FINE_LOCATION", "Location");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                put("android.permission.BLUETOOTH", "Bluetooth");
            } else {
                put("android.permission.BLUETOOTH_SCAN", "Nearby Devices");
            }
        }
    };

    public static final Creator<PermissionConfig> CREATOR = new Creator<PermissionConfig>() {

        @Override
        public PermissionConfig createFromParcel(Parcel in) {
            return new PermissionConfig(in);
        }

        @Override
        public PermissionConfig[] newArray(int size) {
            return new PermissionConfig[size];
        }

    };

    /**
     * Keeps the input order and skips unmapped names; for example, [ACCESS_FINE_LOCATION,
     * ACCESS_COARSE_LOCATION] becomes ["Location"].
     */
    public static ArrayList<String> toLabels(ArrayList<String> permissions) {
        ArrayList<String> labels = new ArrayList<>();

        for (String permission : permissions) {
            if (permissionLabels.containsKey(permission)) {
                labels.add(permissionLabels.get(permission));
            }
        }

        return labels;
    }

    protected PermissionConfig(Parcel parcel) {
        // A flag of 1 means a list follows; 0 leaves permissions null, which is also what an empty
        // list turns into after parcelling.
        if (parcel.readByte() == 1) {
            permissions = new ArrayList<>();
            parcel.readList(permissions, String.class.getClassLoader());
        } else {
            permissions = null;
        }

        messageFormat = parcel.readString();
        negativeLabel = parcel.readString();
        positiveLabel = parcel.readString();
    }

    /**
     * A null kind matches neither branch, leaving an empty list and the default "%s" format.
     */
    public PermissionConfig(PermissionKind kind) {
        if (PermissionKind.LOCATION == kind) {
            permissions.addAll(Arrays.asList(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            ));

            // This format has no %s, so the labels passed by the activity are not shown.
            messageFormat = "Location permission with precise location is required for GPS submission to continue. Grant access to the required permissions from settings.";
        } else if (PermissionKind.BLUETOOTH == kind) {
            // Before Android S, the legacy Bluetooth permissions are requested; from S on,
            // BLUETOOTH_SCAN plus fine location are requested.
            permissions.addAll(Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? Arrays.asList(
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.BLUETOOTH
            ) : Arrays.asList(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ));

            messageFormat = "The permission(s) %s is required for Bluetooh submission to continue. Grant access to the required permissions from settings.";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "PermissionConfig\n==============\n" + Arrays.toString(permissions.toArray());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // An empty list is written the same as null, as flag 0 with no list.
        if (this.permissions == null || this.permissions.size() == 0) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeList(this.permissions);
        }

        parcel.writeString(messageFormat);
        parcel.writeString(negativeLabel);
        parcel.writeString(positiveLabel);
    }

}
