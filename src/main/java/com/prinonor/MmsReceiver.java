/*
 * Takes the data URI of an incoming MMS broadcast and, 2.5 seconds later, runs MmsResolveTask on
 * the main thread with the application context and that URI; intents with no URI are logged and
 * dropped.
 */
package com.prinonor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.core.shim.MmsResolveTask;

/**
 * Receives incoming MMS and hands the message URI to MmsResolveTask after a short delay.
 */
public class MmsReceiver extends BroadcastReceiver {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        Log.w("PrinoNor_MmsRec", "onReceive action=" + intent.getAction());

        final Uri mmsUri = intent.getData();
        if (mmsUri == null) {
            Log.w("PrinoNor_MmsRec", "No data URI on MMS intent - cannot resolve message");
            return;
        }

        // 2500ms deferral before resolving the message.
        final Context appContext = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        // The application context is passed because the task runs after onReceive has returned,
        // when the receiver's own context should no longer be used.
        handler.postDelayed(new MmsResolveTask(this, appContext, mmsUri, 2), 2500);
    }
}
