/*
 * Activity that blocks the spam thread of its "sender" extra with reason "AI Confirmed", or opens
 * the messages app when there is no sender.
 */
package com.prinonor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.core.shim.BackgroundTask;

public class ExecuteActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sender = (getIntent() != null) ? getIntent().getStringExtra("sender") : null;
        if (sender != null && !sender.isEmpty()) {
            SpamGuardianService.blockSpamThread(this, sender, "AI Confirmed");
        } else {
            SpamGuardianService.openMessagesApp(this);
        }
        // Either way, BackgroundTask(8, this) runs on the main thread 600 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(8, this), 600);
    }
}
