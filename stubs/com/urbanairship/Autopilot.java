package com.urbanairship;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Urban Airship SDK's Autopilot, which no registry here serves. Take-off starts
 * the push library; nothing in this plugin reads anything from it, so here it only records that
 * the library has taken off.
 */
public class Autopilot {
    private static boolean takenOff;

    public static synchronized void automaticTakeOff(Context context) {
        if (!takenOff) {
            takenOff = true;
            Log.i("UrbanAirship", "Take-off in " + context.getPackageName());
        }
    }
}
