/*
 * The page is built once per test: it launches MainActivity and makes the bridge handshake. exec
 * and retrieve then share the bridge and its secret. Each exec gets the next callback id
 * (Belvilia1, Belvilia2 and so on), which tests match in the results.
 */
package com.lifepartners.lifemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the part of the app's page: starts MainActivity as Android's launcher does, then calls the
 * plugin the way cordova.js does, through the JavaScript interface that the Cordova host registers
 * on its WebView. Each result comes back in the bridge's encoding, for example "S01 Belvilia1 n1".
 */
public class CordovaPage {
    /** The id that the Cordova host gives its WebView. */
    private static final int WEB_VIEW_ID = 100;
    /** cordova.js's polling mode: results wait in the host's queue until the page fetches them. */
    private static final int POLLING_BRIDGE_MODE = 0;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final ExposedJsApi bridge;
    private final int bridgeSecret;
    private int callbackId;

    public CordovaPage() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume and makes the activity visible, so the host has set
        // up its WebView before it is looked up.
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();

        // The bridge's start-up handshake, which cordova.js makes with a prompt.
        WebView webView = activity.findViewById(WEB_VIEW_ID);
        ShadowWebView shadowWebView = shadowOf(webView);
        // Cordova registers its bridge on the WebView under this name, and the shadow keeps it so
        // it can be called directly.
        bridge = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The gap_init prompt sets the bridge mode, and the host answers it with the secret that
        // every later call must carry.
        shadowWebView.getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "",
                "gap_init:" + POLLING_BRIDGE_MODE, prompt);
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
    }

    /**
     * Calls an action of the Belvilia plugin and returns the results that it sent back at once,
     * or "" when it sent none.
     */
    public String exec(String action) throws Exception {
        // The counter is incremented before use, so the first id is Belvilia1.
        callbackId++;
        // "[]" passes an empty argument array.
        String results = bridge.exec(bridgeSecret, "Belvilia", action, "Belvilia" + callbackId, "[]");
        return results == null ? "" : results;
    }

    /** Runs the main thread's waiting work and returns the results that were sent back since. */
    public String retrieve() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // false means the fetch is not from an online event, which is how a polling page asks for
        // queued messages.
        String results = bridge.retrieveJsMessages(bridgeSecret, false);
        return results == null ? "" : results;
    }
}
