/*
 * Turns a pushed-message broadcast into a notification which, when tapped, opens MainActivity with
 * the LOAD_TARGET action and the message's targetPage. Nothing is posted unless PreferenceStore's
 * receive flag is on. The channel is created before every post so that it always exists when
 * notify runs. enablePushNotifications is the way to turn the flag on and create the channel.
 */
package com.rennedex.rennedex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.rennedex.rennedex.MainActivity;

import util.PreferenceStore;

/**
 * Receives the push service's message broadcast. The push service itself is not part of the app:
 * a broadcast of com.google.android.c2dm.intent.RECEIVE with the extras title, body and targetPage
 * stands in for its message.
 */
public class FcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * MainActivity looks for this action; MainActivityTest sends the same string.
     */
    private static final String ACTION_LOAD_TARGET = "com.rennedex.rennedex.FcmBroadcastReceiver.action.LOAD_TARGET";
    private static final String CHANNEL_ID = "rosterapp";

    @Override
    public void onReceive(Context context, Intent intent) {
        // PreferenceStore must be initialised; the flag reads false until enablePushNotifications
        // sets it.
        if (!PreferenceStore.isReceiveNotifications()) {
            return;
        }
        // Creating a channel whose ID already exists leaves that channel in place, so repeating
        // this on every message does no harm.
        activatePushNotifications(context);

        Intent open = new Intent(context, MainActivity.class)
                .setAction(ACTION_LOAD_TARGET)
                .putExtra("targetPage", intent.getStringExtra("targetPage"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The current time, truncated to int, serves as both notification ID and PendingIntent
        // request code, so each message gets its own notification and FLAG_UPDATE_CURRENT doesn't
        // overwrite the extras of an earlier message's pending intent.
        int id = (int) System.currentTimeMillis();
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setAutoCancel removes the notification once it is tapped.
        NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setSound(PreferenceStore.getNotificationToneUri())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    /** Activates push notifications: the channel they are posted on. */
    public static void activatePushNotifications(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Turns receiving on, then activates push notifications. */
    public static void enablePushNotifications(Context context) {
        PreferenceStore.setReceiveNotifications(true);
        activatePushNotifications(context);
    }
}
