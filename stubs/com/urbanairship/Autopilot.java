package com.urbanairship;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Urban Airship SDK's Autopilot, which no registry here serves. Take-off starts
 * the push library; nothing in this plugin reads anything from it, so here it only logs.
 */
public class Autopilot {

    public static void automaticTakeOff(Context context) {
        Log.i("UrbanAirship", "Take-off in " + context.getPackageName());
    }
}
