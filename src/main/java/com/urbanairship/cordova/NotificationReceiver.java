/*
 * Posts an ongoing "Incoming call" notification whenever this receiver gets a broadcast, with the
 * caller name taken from the intent's extras. The static build method makes the intent that
 * targets this receiver. The receiver builds the notification, makes sure its channel exists, and
 * posts it under a fixed ID. Tapping the notification, or its full-screen intent, opens the app's
 * launch activity.
 */
package com.urbanairship.cordova;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lifepartners.lifemanager.R;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Every post uses this ID, so a new call notification replaces the one already shown instead
     * of stacking.
     */
    public static final int NOTIFICATION_ID = 1234;

    // Keys for the intent extras.
    private static final String LOCK_SCREEN_KEY = "lockScreenKey";
    private static final String CALLER_NAME = "callerName";

    /**
     * This string is the channel ID in both the builder and buildChannel, so the two must stay in
     * step.
     */
    private static final String CHANNEL_ID = "Caller notification";

    public static Intent build(Context context, Boolean lockScreenKey, String callerName) {
        return new Intent(context, NotificationReceiver.class)
                .putExtra(LOCK_SCREEN_KEY, lockScreenKey)
                .putExtra(CALLER_NAME, callerName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String callerName = intent.getStringExtra(CALLER_NAME);
        // A missing caller extra gives null, which String.format renders as "Call from null".
        showNotificationWithFullScreenIntent(context, callerName);
    }

    private void showNotificationWithFullScreenIntent(Context context, String callerName) {
        // Ongoing with auto-cancel off means the user can't swipe the notification away and
        // tapping it doesn't dismiss it. PRIORITY_HIGH only matters below API 26, where channel
        // importance doesn't apply.
        NotificationCompat.Builder builder = new  NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Incoming call")
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText(String.format("Call from %s", callerName))
                .setPriority(NotificationCompat.PRIORITY_HIGH)

                // The full-screen intent opens the app's launch activity.
                .setFullScreenIntent(getFullScreenIntent(context), true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later a notification posted to a channel that doesn't exist is not shown,
        // so the channel is created first. Creating it again on later calls doesn't change its
        // importance.
        buildChannel(notificationManager);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent getFullScreenIntent(Context context) {
        String packageName = context.getPackageName();
        // The package must declare a launch activity, since this call returns null otherwise.
        Intent startIntent = context.getPackageManager().getLaunchIntentForPackage( packageName );
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP together
        // with SINGLE_TOP reuses an existing instance of the launch activity rather than stacking
        // a new one.
        startIntent
                .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with an equal intent returns the same PendingIntent each time.
        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        return PendingIntent.getActivity(
                context,
                0,
                startIntent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void buildChannel(NotificationManager notificationManager){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Channel for incoming calls", importance);
            notificationChannel.setDescription("This channel is used for receiving incoming calls, if its disable then no calls will be received in background");
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
