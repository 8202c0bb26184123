/*
 * Blocks the thread of the sender in the intent's "sender" extra with reason "AI Confirmed"; a
 * null intent or missing or empty sender does nothing.
 */
package com.prinonor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExecuteActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String sender = (intent != null) ? intent.getStringExtra("sender") : null;
        if (sender != null && !sender.isEmpty()) {
            SpamGuardianService.blockSpamThread(context, sender, "AI Confirmed");
        }
    }
}
