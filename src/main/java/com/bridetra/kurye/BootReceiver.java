/*
 * Restarts BackgroundLocationService with the start action after the device finishes booting, but
 * only when the shared "kurye_state" preferences still record an active shift; any other broadcast
 * is ignored.
 */
package com.bridetra.kurye;

import compat.OsCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("kurye_state", Context.MODE_PRIVATE);
        // In the code shown, shift_active is written only by setCourierStatus, so a device that
        // never stored a status stays idle after boot.
        if (!prefs.getBoolean("shift_active", false)) {
            return;
        }

        Intent serviceIntent = new Intent(context, BackgroundLocationService.class);
        serviceIntent.setAction("com.bridetra.kurye.action.START_LOCATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OsCompat.startForegroundService(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
