/*
 * Keeps the process-wide application context and the activity currently attached by MainActivity,
 * which is cleared in onDestroy. Beacon and preference stores are initialised at process start,
 * before any activity runs.
 */
package com.rennedex.rennedex;

import android.app.Application;
import android.content.Context;

import beacon.BeaconManager;

import util.PreferenceStore;

public class MainApplication extends Application {

    private Context activity;
    private static Context appContext;

    /**
     * Returns null when no activity is attached; appContext must have been set in onCreate first.
     */
    public static MainActivity getMainActivity () {
        return (MainActivity) ((MainApplication) appContext).getActivity();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public Context getActivity () {
        return activity;
    }

    public void setActivity (Context activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        BeaconManager.init(this);
        PreferenceStore.init(this);
    }
}
