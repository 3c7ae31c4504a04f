/*
 * Drives the Belvilia plugin end to end under Robolectric. Each test gets a fresh application and
 * a CordovaPage whose MainActivity start has already started the plugin, which leaves a
 * BelviLiaService start queued and ScreenHelper registered. The tests then play the system's part:
 * they send broadcasts, start the service from the recorded intent and fake the keyguard and
 * process state. They also call plugin actions through the page's bridge. Broadcasts and posted
 * work run only when the main looper is idled, so every step that sends one idles before
 * asserting.
 */
package com.belvilia.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lifepartners.lifemanager.CordovaPage;
import com.lifepartners.lifemanager.MainActivity;
import com.urbanairship.cordova.NotificationReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The jobs of ../shared/JOBS.md, each started as the Cordova host or Android starts it, then the
 * rules that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BelviliaTest {
    /**
     * These are the three window flags that the plugin's unlock sets. unlockFlagsSet wants all of
     * them, so a window with only FLAG_KEEP_SCREEN_ON counts as not unlocked.
     */
    static final int UNLOCK_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    Application app;
    CordovaPage page;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Building the page launches MainActivity and so starts the plugin; the service intent and
        // receivers that tests look for come from here.
        page = new CordovaPage();
    }

    @After
    public void screenOn() {
        // ScreenHelper keeps the screen state in a static field.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling lets ScreenHelper receive the broadcast now, before the next test's application
        // exists.
        idle();
    }

    static void idle() {
        // Runs everything due on the main looper, broadcasts included, without advancing its
        // clock, so delayed work such as a timed wake-lock release stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setScreenLocked(boolean locked) {
        // Sets what the shadow KeyguardManager reports for restricted input mode; these tests use
        // true for a locked screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
    }

    void setAppInBackground() {
        // A single process entry under the app's package at IMPORTANCE_CACHED, so a look at
        // running processes finds the app not in the foreground; setProcesses replaces the
        // shadow's whole list.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[0]);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /**
     * Starts BelviLiaService with the intent that the plugin's start recorded, twice, as a second
     * plugin start does.
     */
    void startService() {
        // Takes the intent off the shadow's queue, so a later getNextStartedService in the same
        // test returns the next one or null.
        Intent started = shadowOf(app).getNextStartedService();
        // Start ids 1 and 2, flags 0, and both commands get the same recorded intent.
        Robolectric.buildService(BelviLiaService.class, started).create().startCommand(0, 1).startCommand(0, 2);
    }

    /** Sends a push broadcast as the push library does. */
    void sendPush(String belviLia) {
        Bundle push = new Bundle();
        // "false" here makes the plugin ignore the push, as
        // pushIsIgnoredWhenDisabledOrNotMarkedBelviLia shows.
        push.putString(StringConstants.STEAL_FOCUS_EXTRA, belviLia);
        push.putString("alert", "Call");
        Intent intent = new Intent(StringConstants.PUSH_RECEIVED)
                .addCategory(app.getPackageName())
                .putExtra(StringConstants.PUSH_MESSAGE_BUNDLE, push);
        app.sendBroadcast(intent);
        idle();
    }

    /** A push that the plugin acts on, while the app is in the background, so that it is saved. */
    void pushInTheBackground() throws Exception {
        startService();
        // Enable and the background state must both be in place before sendPush, because the
        // plugin decides when the broadcast arrives, and a push that arrives while the plugin is
        // disabled is ignored.
        page.exec("enable");
        setAppInBackground();
        sendPush("true");
    }

    /** The local broadcast that a push sends, while the screen is locked. */
    void unlockOnPush() {
        setScreenLocked(true);
        // Only the action is sent, with no push extras, so the unlock needs nothing from the
        // push's content.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(StringConstants.ACTION_PUSH_RECEIVED));
        idle();
    }

    boolean unlockFlagsSet() {
        // The mask keeps other window flags out of the check; all three flags plus FLAG_FULLSCREEN
        // still give true.
        return (page.activity.getWindow().getAttributes().flags & UNLOCK_FLAGS) == UNLOCK_FLAGS;
    }

    @Test
    public void pluginStartRegistersListenersAndStartsTheService() {
        // The plugin's start, run by the page in startApp, left this intent queued.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BelviLiaService.class.getName(), started.getComponent().getClassName());
        boolean screenHelperRegistered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            screenHelperRegistered |= wrapper.getBroadcastReceiver() instanceof ScreenHelper;
        }
        assertTrue(screenHelperRegistered);
    }

    @Test
    public void enableAndDisableStoreTheFlag() throws Exception {
        // Results come in Cordova's bridge encoding. "S01 Belvilia1" means success, keep-callback
        // 0, status 1 (OK) and callback id Belvilia1 for the page's first call. disable is the
        // second call, hence Belvilia2.
        assertTrue(page.exec("enable").contains("S01 Belvilia1"));
        // The default of false here and of true in the disable check make a missing key fail both
        // asserts.
        assertTrue(app.getSharedPreferences(StringConstants.STEAL_FOCUS_SHARED_PREFERENCES, 0).getBoolean("enabled", false));
        assertTrue(page.exec("disable").contains("S01 Belvilia2"));
        assertFalse(app.getSharedPreferences(StringConstants.STEAL_FOCUS_SHARED_PREFERENCES, 0).getBoolean("enabled", true));
    }

    @Test
    public void pushInTheBackgroundStartsTheAppSavesAndForwardsIt() throws Exception {
        startService();
        page.exec("enable");
        setAppInBackground();
        List<Bundle> forwarded = new ArrayList<>();
        // Registered before sendPush because a local broadcast is not kept for receivers that
        // register later.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                forwarded.add(intent.getBundleExtra(StringConstants.EXTRA_PUSH));
            }
        }, new IntentFilter(StringConstants.ACTION_PUSH_RECEIVED));

        sendPush("true");

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // The mask ignores any further flags on the launch intent.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, launched.getFlags() & flags);
        // "n1" is a number message of 1: a push is saved.
        assertTrue(page.exec("getDidBelviLia").contains("n1"));
        assertEquals(1, forwarded.size());
        assertEquals("Call", forwarded.get(0).getString("alert"));
    }

    @Test
    public void pushBroadcastUnlocksTheScreenWhenLocked() {
        unlockOnPush();

        assertTrue(unlockFlagsSet());
        // The wake lock is held right after the broadcast and released once one second of
        // main-looper time has passed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Advances the looper's clock by one second, which runs the delayed release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void screenOffTracksTheStateAndClearsThePluginsFlags() {
        unlockOnPush();

        // Screen off both clears ScreenHelper's static state and removes the unlock flags that the
        // push had set.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(ScreenHelper.ScreenOn());
        assertFalse(unlockFlagsSet());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(ScreenHelper.ScreenOn());
    }

    @Test
    public void lockScreenUndoesTheUnlockAndPressesHome() throws Exception {
        unlockOnPush();
        // Drops the activities started so far, so the next one checked is the one lockScreen
        // starts.
        shadowOf(app).clearNextStartedActivities();

        page.exec("lockScreen");

        assertFalse(unlockFlagsSet());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void applicationInitializedDeliversTheSavedPushOnce() throws Exception {
        pushInTheBackground();

        // The saved push comes back as JSON with its extras under "extras"; results is passed as
        // the assert message so a failure shows it.
        String results = page.exec("applicationInitialized");

        assertTrue(results, results.contains("{\"extras\":{"));
        assertTrue(results, results.contains("\"alert\":\"Call\""));
        assertTrue(unlockFlagsSet());
        // " s" is an empty string message because the first call consumed the saved push.
        assertTrue(page.exec("applicationInitialized").endsWith(" s"));
    }

    @Test
    public void getDidBelviLiaTellsWhetherAPushIsSaved() throws Exception {
        assertTrue(page.exec("getDidBelviLia").endsWith(" n0"));
        pushInTheBackground();
        assertTrue(page.exec("getDidBelviLia").endsWith(" n1"));
    }

    @Test
    public void screenLockedCallbackFiresOnlyAtThePauseThatFindsTheScreenNewlyLocked() throws Exception {
        page.exec("setIsScreenLockedCallback");
        // The screen is unlocked at this pause, so retrieve finds no message.
        page.controller.pause().resume();
        assertEquals("", page.retrieve());

        setScreenLocked(true);
        // This pause finds the screen locked when the last one did not, so the first callback,
        // Belvilia1, fires.
        page.controller.pause().resume();
        assertTrue(page.retrieve().contains("S01 Belvilia1"));

        page.exec("setIsScreenLockedCallback");
        // The screen is still locked, so it is not newly locked, and the second callback stays
        // silent.
        page.controller.pause();
        assertEquals("", page.retrieve());
    }

    @Test
    public void foregroundServiceShowsItsNotificationAndSurvivesTaskRemoval() {
        Intent started = shadowOf(app).getNextStartedService();
        // Only create() runs, so the test calls onStartCommand itself and sees its return value.
        BelviLiaService service = Robolectric.buildService(BelviLiaService.class, started).create().get();

        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("my_service"));
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // A sticky restart passes no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));

        // Removing the task starts DummyActivity, which is already finishing when its create
        // returns.
        service.onTaskRemoved(null);
        Intent dummy = shadowOf(app).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(DummyActivity.class, dummy).create().get().isFinishing());
    }

    @Test
    public void bootStartsTheServiceUnderAWakeLockThatItReleases() {
        // Clears the plugin's start intent so that the one checked next comes from the boot
        // broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BelviLiaService.class.getName(), started.getComponent().getClassName());
        // The wake lock stays held until the service's first start command releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildService(BelviLiaService.class, started).create().startCommand(0, 1);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void incomingCallShowsTheCallerNotification() {
        // The caller name "Alice" given to the receiver's own builder shows up in the text as
        // "Call from Alice".
        app.sendBroadcast(NotificationReceiver.build(app, true, "Alice"));
        idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(NotificationReceiver.NOTIFICATION_ID);
        assertEquals("Incoming call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call from Alice", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Caller notification", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.fullScreenIntent).isImmutable());
    }

    @Test
    public void pluginEndUnregistersTheScreenReceiver() {
        // Ending the activity ends its plugins, after which no ScreenHelper may remain registered.
        page.controller.pause().stop().destroy();

        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof ScreenHelper);
        }
    }

    // The rules that the jobs rest on.

    @Test
    public void pushIsIgnoredWhenDisabledOrNotMarkedBelviLia() throws Exception {
        startService();
        setAppInBackground();

        // This push arrives before enable; the next one is enabled but not marked, so neither may
        // launch or save anything.
        sendPush("true");
        page.exec("enable");
        sendPush("false");

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(page.exec("getDidBelviLia").endsWith(" n0"));
    }

    @Test
    public void applicationInitializedDropsAPushSavedTwentySecondsAgo() throws Exception {
        pushInTheBackground();
        SharedPreferences prefsPush = app.getSharedPreferences(StringConstants.STEAL_FOCUS_SHARED_PREFERENCES_PUSH, 0);
        // Backdates the saved time by 20000 ms (twenty seconds) so that applicationInitialized
        // drops the push as too old; commit writes it before the call.
        prefsPush.edit().putLong(StringConstants.STEAL_FOCUS_SAVE_TIMESTAMP, System.currentTimeMillis() - 20000).commit();

        assertTrue(page.exec("applicationInitialized").endsWith(" s"));
        assertFalse(unlockFlagsSet());
        assertTrue(page.exec("getDidBelviLia").endsWith(" n0"));
    }

    @Test
    public void sharedPrefsHelperRestoresANestedBundle() {
        // A string, an int, a boolean and a nested bundle, so that each type and the nesting are
        // checked.
        Bundle nested = new Bundle();
        nested.putLong("sent", 42L);
        Bundle bundle = new Bundle();
        bundle.putString("alert", "Call");
        bundle.putInt("count", 2);
        bundle.putBoolean("urgent", true);
        bundle.putBundle("meta", nested);
        SharedPreferences prefs = app.getSharedPreferences("test", 0);
        SharedPreferences.Editor editor = prefs.edit();

        SharedPrefsHelper.savePreferencesBundle(editor, "P", bundle);
        editor.commit();
        Bundle loaded = SharedPrefsHelper.loadPreferencesBundle(prefs, "P");

        assertEquals("Call", loaded.getString("alert"));
        assertEquals(2, loaded.getInt("count"));
        assertTrue(loaded.getBoolean("urgent"));
        assertEquals(42L, loaded.getBundle("meta").getLong("sent"));
        // Four entries, as saved, so none of the helper's own keys show up in the loaded bundle.
        assertEquals(4, loaded.size());
    }
}
