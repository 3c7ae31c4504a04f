/*
 * Starts the Cordova host when Android launches the app and loads its configured start page.
 */
package com.lifepartners.lifemanager;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher activity: the Cordova host, which creates the plugins that config.xml
 * registers and loads the app's page.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run first because it reads config.xml and sets launchUrl.
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
