package com.prinonor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.core.shim.BlockList;
import app.core.shim.DeferredUnlockTask;

public class UnlockReceiver extends BroadcastReceiver {

    public static final int DEFAULT_FLAGS = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent logs an empty action. The action is never checked, so every broadcast
        // received is handled the same way.
        String action = intent == null ? "" : intent.getAction();
        Log.w("PrinoNor_Unlock", "Unlock signal: " + action);

        // Only proceed when there is queued work.
        boolean hasWork;
        synchronized (BlockList.class) {
            // The queue is read while holding the BlockList class lock.
            hasWork = !BlockList.loadQueuedTargets(context).isEmpty();
        }
        if (!hasWork) return;

        final Context app = context.getApplicationContext();
        Handler h = new Handler(Looper.getMainLooper());

        // Run the deferred task shortly after unlock.
        h.postDelayed(new DeferredUnlockTask(app, 1), 1200L);
    }
}
