/*
 * Tracks screen on/off broadcasts, wakes the Cordova activity over the keyguard, and undoes that
 * afterwards. UnlockScreen adds show-when-locked, turn-screen-on and keep-screen-on window flags
 * and briefly takes a wake lock. LockScreen or the next screen-off clears those flags, and
 * LockScreen also sends the user home when the screen had been locked. The
 * screenUnlockedByBelviLia flag ties these together so each unlock is undone at most once.
 */
package com.belvilia.cordova;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

public class ScreenHelper extends BroadcastReceiver {
    /**
     * Static so the plugin's push listener can read it through ScreenOn; it stays true until a
     * screen-off broadcast arrives.
     */
    private static boolean screenOn = true;
    private boolean screenUnlockedByBelviLia = false;
    /**
     * Keyguard state captured at the last screen-off; it is true until then, so LockScreen goes
     * home if no screen-off has been seen.
     */
    private boolean screenLockEnabled = true;

    private Activity cordovaActivity;

    public ScreenHelper(Activity cordovaActivity)
    {
        this.cordovaActivity = cordovaActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            screenLockEnabled = IsScreenLocked();

            if (screenUnlockedByBelviLia) {
                clearWindowFlags();
                screenUnlockedByBelviLia = false;
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        }
    }

    public static boolean ScreenOn() {
        return screenOn;
    }

    public void UnlockScreen() {
        if (screenUnlockedByBelviLia) {
            // don't re-unlock the screen
            return;
        }

        // Window flags have to be changed on the UI thread, so the work is posted to it.
        cordovaActivity.runOnUiThread(new Runnable() {
            public void run() {

                // unlock screen
                cordovaActivity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED                    // Show the window even if locked
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON                    // Turn on the screen when event occurs
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                  // Keep the screen on

                acquireWakeLock();

                screenUnlockedByBelviLia = true;
            }
        });

    }

    public void LockScreen() {

        cordovaActivity.runOnUiThread(new Runnable() {
            public void run() {

                if (screenUnlockedByBelviLia) {
                    clearWindowFlags();

                    // Re-locking relies on the state recorded at the last screen-off: if the
                    // device was unlocked then, the user is left in the app.
                    if (screenLockEnabled) {
                        // only try to re-lock the screen if it was locked
                        simulateHomePress();
                    }

                    screenUnlockedByBelviLia = false;
                }
            }
        });

    }

    public boolean IsScreenLocked() {
        KeyguardManager km = (KeyguardManager) cordovaActivity.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    private void simulateHomePress() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        cordovaActivity.getApplicationContext().startActivity(i);
    }

    private void clearWindowFlags() {
        try {
            cordovaActivity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED                    // Show the window even if locked
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON                    // Turn on the screen when event occurs
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                  // Keep the screen on

        } catch (Exception e) {
            Log.d(StringConstants.STEAL_FOCUS_EXTRA, e.getMessage());
        }
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) cordovaActivity.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; after
        // the release at 1000 ms, the KEEP_SCREEN_ON window flag holds the screen on.
        final PowerManager.WakeLock screenLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        screenLock.acquire();

        // release the wake lock after a second
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (screenLock.isHeld()) {
                    screenLock.release();
                }
            }
        }, 1000);
    }
}
