package com.prinonor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Periodic one-shot alarm that keeps the Guardian alive.
 * Fifteen-minute cadence.
 */
public class GuardianAlarmReceiver extends BroadcastReceiver {

    // Fifteen-minute guardian wake-up.
    private static final long GUARDIAN_INTERVAL_MS = 15 * 60 * 1000L;

    /** Schedules/reschedules the next guardian wake-up. Safe to call repeatedly. */
    public static void scheduleNextAlarm(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            PendingIntent pi = PendingIntent.getBroadcast(
                    context,
                    4201,
                    new Intent(context, GuardianAlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long trigger = System.currentTimeMillis() + GUARDIAN_INTERVAL_MS;

            // setAndAllowWhileIdle is permitted to fire in Doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        } catch (Throwable t) {
            Log.e("PrinoNor_Alarm", "rearm failed", t);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("battery_protection_enabled", true)) return;

        try {
            SpamGuardianService.ensureRunning(context);
        } catch (Throwable t) {
            // Never crash the alarm path.
            Log.e("PrinoNor_Alarm", "Could not restart guardian", t);
        }

        // Re-arm for the next cycle.
        scheduleNextAlarm(context);
    }
}
