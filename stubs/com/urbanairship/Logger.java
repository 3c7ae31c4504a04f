package com.urbanairship;

import android.util.Log;

/**
 * Stand-in for the Urban Airship SDK's Logger, which no registry here serves.
 */
public class Logger {
    public static void info(String message) {
        Log.i("UrbanAirship", message);
    }
}
