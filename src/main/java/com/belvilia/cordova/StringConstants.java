/*
 * Holds the intent action, extra, preference-file and preference-key names that the plugin,
 * service, receiver and preference helper must agree on.
 */
package com.belvilia.cordova;

public final class StringConstants {
    private StringConstants() {}

    public final static String NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public final static String PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
    public final static String ACTION_PUSH_RECEIVED = "com.urbanairship.cordova.ACTION_PUSH_RECEIVED";

    public final static String EXTRA_PUSH = "com.urbanairship.cordova.EXTRA_PUSH";

    public final static String PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    /**
     * Push extra whose value must read as true for the receiver to act; ScreenHelper also uses it
     * as its log tag.
     */
    public final static String STEAL_FOCUS_EXTRA = "BelviLia";

    public final static String STEAL_FOCUS_SHARED_PREFERENCES = "com.belvilia.cordova.SHARED_PREFERENCES";
    public final static String STEAL_FOCUS_SHARED_PREFERENCES_PUSH = "com.belvilia.cordova.SHARED_PREFERENCES_PUSH";
    public final static String STEAL_FOCUS_SAVE_TIMESTAMP = "com.belvilia.cordova.TIMESTAMP";
    public final static String STEAL_FOCUS_PUSH_BUNDLE = "com.belvilia.cordova.PUSH_BUNDLE";
}
