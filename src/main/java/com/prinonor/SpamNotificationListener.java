package com.prinonor;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * Exposes the connected listener so static callers can dismiss notifications through it.
 */
public class SpamNotificationListener extends NotificationListenerService {

    private static final String TAG = "PrinoNor_Notif";

    // Live instance handle so other components can dismiss notifications through the running listener.
    public static volatile SpamNotificationListener instance = null;

    @Override
    public void onListenerConnected() {
        // Set on connect and cleared on disconnect. Calls made outside that window only log and
        // return.
        instance = this;
        Log.w(TAG, "Notification listener connected.");
    }

    @Override
    public void onListenerDisconnected() {
        instance = null;
        Log.w(TAG, "Notification listener disconnected.");
    }

    // Dismiss every active notification from a messaging package.
    public static void dismissMessagingNotifications() {
        SpamNotificationListener listener = instance;
        if (listener == null) {
            Log.w(TAG, "Cannot dismiss: listener not connected.");
            return;
        }
        int cancelled = 0;
        try {
            StatusBarNotification[] active = listener.getActiveNotifications();
            if (active == null) {
                Log.w(TAG, "getActiveNotifications returned null.");
                return;
            }
            Log.w(TAG, "Listener sees " + active.length + " active notification(s).");
            for (StatusBarNotification sbn : active) {
                String pkg = sbn.getPackageName();
                // Log every notification being considered.
                Log.w(TAG, "  candidate: " + pkg + " id=" + sbn.getId());
                // Any package name that contains "messaging" qualifies, not only Google Messages.
                if (pkg != null && (pkg.contains("messaging") || pkg.contains("com.google.android.messaging"))) {
                    listener.cancelNotification(sbn.getKey());
                    cancelled++;
                }
            }
        } catch (Exception e) {
            // An exception stops the loop. The count still covers the notifications already
            // cancelled and is logged below.
            Log.e(TAG, "dismissMessagingNotifications failed", e);
        }
        Log.w(TAG, "Dismissed " + cancelled + " Google Messages notification(s).");
    }

}
