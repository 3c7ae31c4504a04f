/*
 * Activity that finishes itself right after creation, so starting it shows nothing lasting.
 */
package com.belvilia.cordova;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
