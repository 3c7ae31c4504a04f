/*
 * Starts BelviLiaService through WakefulBroadcastReceiver, which holds a wake lock until the
 * service calls completeWakefulIntent; the flag lets the intent reach stopped packages.
 */
package com.belvilia.cordova;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class StartOnBootBroadcastReceiver extends WakefulBroadcastReceiver {
    public StartOnBootBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BelviLiaService.class);
        service.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        startWakefulService(context, service);
    }
}
