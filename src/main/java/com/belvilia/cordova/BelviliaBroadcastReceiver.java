/*
 * Decides what to do with each Airship push-received broadcast that reaches BelviLiaService's
 * registration. It stops early unless the enabled preference is true, the action matches, the
 * intent holds a push message and that push's BelviLia extra reads as true. If the app is in front
 * but behind the keyguard, it relaunches the app and forwards the push bundle to the plugin as a
 * local broadcast. If the app is not in front, it also saves the push with a timestamp for the
 * plugin's applicationInitialized to pick up.
 */
package com.belvilia.cordova;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.urbanairship.Autopilot;
import com.urbanairship.push.PushMessage;

import java.util.Date;
import java.util.List;

/**
 * Handles push-received broadcasts, acting only when enabled and when the push's BelviLia extra
 * parses as true.
 */
public class BelviliaBroadcastReceiver extends BroadcastReceiver {
    // hash code of the push received action
    public static int pushReceivedCode = StringConstants.PUSH_RECEIVED.hashCode();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(StringConstants.STEAL_FOCUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // Written by the plugin's enable and disable actions through
        // SharedPrefsHelper.setSharedPrefs, in the same preference file.
        boolean enabled = prefs.getBoolean("enabled", false);

        if (!enabled) {
            return;
        }

        Autopilot.automaticTakeOff(context);

        // Compares string hash codes, not the strings, against the hash of PUSH_RECEIVED computed
        // once when the class loads.
        if (intent == null || intent.getAction() == null || intent.getAction().hashCode() != pushReceivedCode) {
            return;
        }

        PushMessage pushMessage = PushMessage.fromIntent(intent);
        if (pushMessage == null) {
            return;
        }

        Bundle pushBundle = pushMessage.getPushBundle();
        String belviLia = pushBundle.getString(StringConstants.STEAL_FOCUS_EXTRA);

        // Boolean.parseBoolean accepts "true" in any letter case and treats a missing extra (null)
        // or any other text as false.
        if (!Boolean.parseBoolean(belviLia)) {
            return;
        }

        // App is in the foreground but the screen is locked
        if (isInForeground(context) && isScreenLocked(context)) {
            pushAppToForeground(context);

            // push the received message into the app
            Intent pushReceivedIntent = new Intent();
            pushReceivedIntent.setAction(StringConstants.ACTION_PUSH_RECEIVED);
            pushReceivedIntent.putExtra(StringConstants.EXTRA_PUSH, pushBundle);

            LocalBroadcastManager.getInstance(context).sendBroadcast(pushReceivedIntent);
        }

        if (!isInForeground(context)) {
            // Screen may be locked - bring app to foreground immediately
            pushAppToForeground(context);

            // Saved only in this branch, so the plugin can read the push from preferences in
            // applicationInitialized once the app is brought up.
            savePushMessage(context.getApplicationContext(), pushMessage);

            // push the received message into the app
            Intent pushReceivedIntent = new Intent();
            pushReceivedIntent.setAction(StringConstants.ACTION_PUSH_RECEIVED);
            pushReceivedIntent.putExtra(StringConstants.EXTRA_PUSH, pushBundle);

            LocalBroadcastManager.getInstance(context).sendBroadcast(pushReceivedIntent);
        }
    }

    private void savePushMessage(Context context, PushMessage pushMessage) {
        // Writes the timestamp and the flattened bundle in one editor and commits synchronously,
        // so both are on disk before the app reads them.
        SharedPreferences prefsPush = context.getSharedPreferences(StringConstants.STEAL_FOCUS_SHARED_PREFERENCES_PUSH, Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditorPush = prefsPush.edit();
        preferencesEditorPush.putLong(StringConstants.STEAL_FOCUS_SAVE_TIMESTAMP, new Date().getTime());
        SharedPrefsHelper.savePreferencesBundle(preferencesEditorPush, StringConstants.STEAL_FOCUS_PUSH_BUNDLE, pushMessage.getPushBundle());
        preferencesEditorPush.commit();
    }

    private void pushAppToForeground(Context context) {
        String packageName = context.getPackageName();
        Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP brings an existing instance forward instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(i);
    }

    /**
     * Checks whether the app is currently in the foreground.
     *
     * @param context Context used to query the activity manager
     * @return true if the app is in the foreground
     */
    private boolean isInForeground(Context context){
        boolean isInForeground;
        // Below Android M the package of the top task's activity decides. From M on, the process
        // list is scanned for a foreground-importance process named like the package, and a null
        // list counts as not in front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // use the running tasks API
            ComponentName componentInfo = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningTasks(1).get(0).topActivity;
            isInForeground = componentInfo.getPackageName().equalsIgnoreCase(context.getApplicationContext().getPackageName());
        }
        else{
            // look for our process among the foreground processes
            isInForeground = false;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            if(processInfos == null)
                return isInForeground;
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if(processInfo.processName.equals(context.getPackageName())){
                        isInForeground = true;
                        break;
                    }
                }
            }
        }
        return isInForeground;
    }

    private boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

}
