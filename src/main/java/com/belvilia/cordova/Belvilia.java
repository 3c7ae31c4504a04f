/*
 * Cordova plugin that bridges JavaScript to the lock-screen and push handling. initialize starts
 * Airship, builds the shared ScreenHelper, listens for local push broadcasts and screen on/off
 * events, and starts BelviLiaService. When a push arrives with the app in the background,
 * BelviliaBroadcastReceiver saves it to the push preferences. The applicationInitialized action
 * later reads, returns and clears it, and unlocks the screen if the push is under 20 seconds old.
 * Other actions toggle the enabled flag the receiver checks, lock the screen again, report whether
 * a saved push exists, and register a one-shot callback for the screen becoming locked.
 */
package com.belvilia.cordova;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.urbanairship.Autopilot;
import com.urbanairship.Logger;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Belvilia extends CordovaPlugin {
    private static final String DISABLE = "disable";
    private static final String ENABLE = "enable";
    private static final String LOCK_SCREEN = "lockScreen";
    private static final String SET_SCREEN_LOCKED_CALLBACK_ACTION = "setIsScreenLockedCallback";
    private static final String GET_DID_STEAL_FOCUS_ACTION = "getDidBelviLia";
    private static final String APPLICATION_INITIALIZED = "applicationInitialized";

    /**
     * Static, so it is shared by every plugin instance; each initialize replaces it, and the push
     * listener reads whichever instance is current at each broadcast.
     */
    private static ScreenHelper screenHelper;

    private BroadcastReceiver pushReceiver;
    private CallbackContext screenLockedCallbackContext;
    /**
     * Lock state seen at the previous onPause; the callback fires only on a change from unlocked
     * to locked.
     */
    private boolean screenLockState = false;

    public Belvilia() {
    }

    /**
     * Sets the context of the Cordova Activity.
     *
     * @param cordova The context of the Cordova Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Logger.info("Initializing steal focus cordova plugin.");

        Activity cordovaActivity = cordova.getActivity();
        Autopilot.automaticTakeOff(cordovaActivity.getApplication());

        screenHelper = new ScreenHelper(cordovaActivity);

        registerPushListener();
        registerScreenEventListener();

        // start our service
        Context context = cordovaActivity.getApplicationContext();
        // From Android O on, a service started from the background must go through
        // startForegroundService; the service then calls startForeground on each start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, BelviLiaService.class));
        } else {
            context.startService(new Intent(context, BelviLiaService.class));
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Action names match without regard to case; an unknown action returns false, so Cordova
        // reports it as invalid.
        if(action.equalsIgnoreCase(GET_DID_STEAL_FOCUS_ACTION)) {
            didBelviLia(callbackContext);
            return true;
        } else if(action.equalsIgnoreCase(SET_SCREEN_LOCKED_CALLBACK_ACTION)) {
            setIsScreenLockedCallback(callbackContext);
            return true;
        } else if (action.equalsIgnoreCase(LOCK_SCREEN)) {
            screenHelper.LockScreen();
            return true;
        } else if (action.equalsIgnoreCase(APPLICATION_INITIALIZED)) {
            applicationInitialized(callbackContext);
            return true;
        } else if (action.equalsIgnoreCase(ENABLE)) {
            enable(callbackContext);
            return true;
        } else if (action.equalsIgnoreCase(DISABLE)) {
            disable(callbackContext);
            return true;
        }
        return false;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        boolean isScreenLocked = screenHelper.IsScreenLocked();
        // Example: the previous state is unlocked, the device is now locked and a callback is set,
        // so success fires and the callback is dropped. A later pause while still locked sees
        // screenLockState true and fires nothing, so JavaScript must register again for the next
        // lock.
        if (isScreenLocked && !screenLockState && screenLockedCallbackContext != null) {
            screenLockedCallbackContext.success();
            screenLockedCallbackContext = null;
        }
        screenLockState = isScreenLocked;
    }

    public void onDestroy() {
        Activity cordovaActivity = cordova.getActivity();
        // Undoes the two registrations made in initialize.
        cordovaActivity.unregisterReceiver(screenHelper);
        LocalBroadcastManager.getInstance(cordovaActivity).unregisterReceiver(this.pushReceiver);
    }

    private void registerPushListener() {
        Activity cordovaActivity = cordova.getActivity();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(cordovaActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(StringConstants.ACTION_PUSH_RECEIVED);
        localBroadcastManager.registerReceiver(this.pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unlocks only when the keyguard is up or the screen was last reported off;
                // UnlockScreen itself ignores repeats until the next screen-off or LockScreen.
                if (screenHelper.IsScreenLocked() || !screenHelper.ScreenOn()) {
                    screenHelper.UnlockScreen();
                }
            }
        }, intentFilter);

    }

    private void registerScreenEventListener() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        Activity cordovaActivity = cordova.getActivity();
        cordovaActivity.registerReceiver(screenHelper, filter);
    }

    private void applicationInitialized(CallbackContext callbackContext) {
        SharedPreferences prefsPush = SharedPrefsHelper.getSharedPrefsPush(cordova);
        Bundle pushBundle = SharedPrefsHelper.loadPreferencesBundle(prefsPush, StringConstants.STEAL_FOCUS_PUSH_BUNDLE);
        // Defaults to 0 when nothing was saved, so the age check below fails and the call succeeds
        // with no push data.
        long timestamp = prefsPush.getLong(StringConstants.STEAL_FOCUS_SAVE_TIMESTAMP, 0);

        // Only invoke callback if message is recent enough.
        if ((new Date().getTime() - timestamp) < 20000) {
            JSONObject json;
            try {
                json = convertBundleToJson(pushBundle);
            }
            catch (JSONException e) {
                callbackContext.error("Belvilia: Error converting pushbundle to json." + e.getMessage());
                // Returning here skips the clear below, so the saved push stays in preferences
                // after a conversion error.
                return;
            }
            callbackContext.success(json);
            screenHelper.UnlockScreen();
        } else {
            callbackContext.success("");
        }
        // Clears the whole push preference file, bundle and timestamp alike, so a saved push is
        // returned at most once.
        SharedPrefsHelper.clearSharedPrefs(prefsPush);
    }

    /**
     * Wraps the flat key/value map under an "extras" key, with each value passed through
     * JSONObject.wrap; a bundle {title: "x", id: 3} becomes {"extras": {"title": "x", "id": 3}}.
     */
    private JSONObject convertBundleToJson(Bundle extras) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : extras.keySet()) {
            json.put(key, JSONObject.wrap(extras.get(key)));
        }
        return new JSONObject().put("extras", json);
    }

    private void didBelviLia(CallbackContext callbackContext) {
        SharedPreferences prefsPush = SharedPrefsHelper.getSharedPrefsPush(cordova);
        Bundle pushBundle = SharedPrefsHelper.loadPreferencesBundle(prefsPush, StringConstants.STEAL_FOCUS_PUSH_BUNDLE);

        // Reports 1 while a saved push remains in preferences, where it stays until
        // applicationInitialized clears it, and 0 otherwise.
        callbackContext.success(!pushBundle.isEmpty() ? 1 : 0);
    }

    private void setIsScreenLockedCallback(CallbackContext callbackContext) {
        // Keeps only the latest context; onPause completes it once and drops it.
        screenLockedCallbackContext = callbackContext;
    }

    /**
     * Stores the "enabled" flag that BelviliaBroadcastReceiver reads. Its default there is
     * false, so nothing happens until enable runs.
     */
    private void enable(CallbackContext callbackContext) {
        SharedPreferences prefs = SharedPrefsHelper.getSharedPrefs(cordova);
        SharedPrefsHelper.setSharedPrefs(prefs, true);

        callbackContext.success();
    }

    private void disable(CallbackContext callbackContext) {
        SharedPreferences prefs = SharedPrefsHelper.getSharedPrefs(cordova);
        SharedPrefsHelper.setSharedPrefs(prefs, false);

        callbackContext.success();
    }
}
