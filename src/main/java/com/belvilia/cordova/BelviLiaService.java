/*
 * Keeps a foreground service running that owns the push-received receiver, so pushes reach
 * BelviliaBroadcastReceiver even while no app activity is showing. Each start command builds a
 * high-priority notification whose tap and full-screen intents open the app's launcher activity.
 * It then promotes the service with startForeground and releases any wake lock held for the start.
 * The plugin's initialize and StartOnBootBroadcastReceiver both start it, and START_STICKY asks
 * the system to recreate it after it is killed.
 */
package com.belvilia.cordova;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class BelviLiaService extends Service {
    /**
     * Created on the first start command and kept for the service's life; the null check stops
     * repeated starts from registering a second copy.
     */
    private BelviliaBroadcastReceiver receiver;

    public BelviLiaService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(StringConstants.PUSH_RECEIVED);
        // The category limits matches to broadcasts that carry this app's package name as a
        // category, on top of the action.
        filter.addCategory(getPackageName());

        // Register the broadcast receiver once; later start commands keep it.
        if (this.receiver == null) {
            this.receiver = new BelviliaBroadcastReceiver();
            ContextCompat.registerReceiver(this, this.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Intent that opens the main activity
        Intent notificationIntent = new Intent(this, getMainActivityClass());
        // The wrapped intent never needs changing, so the PendingIntent is made immutable, which
        // recent Android targets require a mutability flag for.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // On oreo and higher we must create a channel for the notification
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
            createNotificationChannel("my_service", "LM Calling service") :
            "";

        // Create the foreground notification
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getPackageName())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(pendingIntent, true)
                .setContentIntent(pendingIntent)
                .build();

        // Called on every start, so a startForegroundService call from the plugin is always
        // followed by startForeground; the fixed id means repeated calls update one notification
        // rather than adding more.
        startForeground(1337, notification);

        // Releases the wake lock taken by StartOnBootBroadcastReceiver. A sticky restart passes no
        // intent and holds no wake lock.
        if (intent != null) {
            StartOnBootBroadcastReceiver.completeWakefulIntent(intent);
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts a dummy activity when the app's task is removed.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        Intent dummyActivityIntent = new Intent(this,DummyActivity.class);
        dummyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dummyActivityIntent);
    }

    /**
     * Resolves the launcher activity through the package manager; if that class cannot be loaded,
     * DummyActivity is used so the PendingIntent still has a target.
     */
    private Class getMainActivityClass() {
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        try {
            return Class.forName(launchIntent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return DummyActivity.class;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

}
