/*
 * IntentService whose handler runs on its worker thread; only ACTION_SENDTO intents with a data
 * URI reach the scheme-specific part, which holds the recipient of an sms: URI.
 */
package com.prinonor;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

public class RespondViaSmsService extends IntentService {
    public RespondViaSmsService() { super("RespondViaSmsService"); }
    @Override public final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) data.getSchemeSpecificPart();
        }
    }
}
