package com.urbanairship.push;

import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Urban Airship SDK's PushMessage, which no registry here serves. A push's
 * extras travel as a Bundle in the intent extra EXTRA_PUSH_MESSAGE_BUNDLE.
 */
public class PushMessage {
    private static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";

    private final Bundle pushBundle;

    private PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    /**
     * The push that the intent carries, or null when it carries none.
     */
    public static PushMessage fromIntent(Intent intent) {
        Bundle pushBundle = intent == null ? null : intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE);
        return pushBundle == null ? null : new PushMessage(pushBundle);
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }
}
