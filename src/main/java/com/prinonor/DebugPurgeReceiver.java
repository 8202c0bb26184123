package com.prinonor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;

/**
 * Debug hook: lets a tester trigger a purge of a number's SMS/call history:
 *
 *   adb shell am broadcast -a com.prinonor.DEBUG_PURGE -n com.prinonor/.DebugPurgeReceiver --es number +15550001234
 */
public class DebugPurgeReceiver extends BroadcastReceiver {
    private static final String TAG = "PrinoNor_Debug";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.prinonor.DEBUG_PURGE".equals(intent.getAction())) return;

        String rawNumber = intent.getStringExtra("number");
        if (rawNumber == null || rawNumber.isEmpty()) {
            Log.w(TAG, "DEBUG_PURGE with no number");
            return;
        }

        // Normalize to the last 10 digits.
        String lastTen = MainActivity.extractDigits(rawNumber);
        if (lastTen.length() > 10) lastTen = lastTen.substring(lastTen.length() - 10);
        if (lastTen.isEmpty()) {
            Log.w(TAG, "DEBUG_PURGE bad number: " + rawNumber);
            return;
        }

        Log.w(TAG, "DEBUG_PURGE arming purge for " + lastTen);

        SpamAccessibilityService.setPendingNumbers(Collections.singletonList(lastTen));
        SpamGuardianService.cancelExecutionAlerts(context);
        SpamNotificationListener.dismissMessagingNotifications();
        SpamGuardianService.openMessagesApp(context);
    }
}
