/*
 * Restarts SpamGuardianService as a foreground service after boot completes (including the
 * quick-boot power-on action) or after this package is replaced, unless the saved protection flag
 * is false.
 */
package com.prinonor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Re-arms the guardian after a reboot or app update.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which fails all three checks and returns.
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }

        // Only restart the guardian if the user left protection ON.
        SharedPreferences prefs = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
        // A missing preference defaults to true, so a fresh install still re-arms.
        if (!prefs.getBoolean("battery_protection_enabled", true)) return;

        try {
            context.startForegroundService(new Intent(context, SpamGuardianService.class));
        } catch (Exception e) {
            Log.e("PrinoNor_Boot", "Could not re-arm guardian", e);
        }
    }
}
