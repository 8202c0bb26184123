package com.prinonor;

import static com.prinonor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExecuteTest extends TestSupport {
    @Test
    public void executeActivityPurgesTheSenderOrOpensMessagesThenCloses() {
        ActivityController<ExecuteActivity> controller = Robolectric.buildActivity(ExecuteActivity.class,
                new Intent(app(), ExecuteActivity.class).putExtra("sender", "18005550100")).setup();
        assertEquals(Collections.singletonList("8005550100"), new java.util.ArrayList<>(SpamAccessibilityService.pendingNumbers));
        assertEquals(TestSupport.MESSAGES, TestSupport.nextStartedPackage());
        TestSupport.advance(600);
        assertTrue(controller.get().isFinishing());

        SpamAccessibilityService.pendingNumbers.clear();
        Robolectric.buildActivity(ExecuteActivity.class).setup();
        assertEquals(TestSupport.MESSAGES, TestSupport.nextStartedPackage());
        assertTrue(SpamAccessibilityService.pendingNumbers.isEmpty());
    }

    @Test
    public void executeBroadcastAndDebugPurgeArmThePurge() {
        TestSupport.broadcast(new Intent(app(), ExecuteActionReceiver.class).putExtra("sender", "+15550003333"));
        assertTrue(SpamAccessibilityService.pendingNumbers.contains("5550003333"));

        TestSupport.broadcast(new Intent("com.prinonor.DEBUG_PURGE").setClass(app(), DebugPurgeReceiver.class)
                .putExtra("number", "+1 555 000 4444"));
        assertEquals(Collections.singletonList("5550004444"), new java.util.ArrayList<>(SpamAccessibilityService.pendingNumbers));
        shadowOf(app()).clearNextStartedActivities();
        TestSupport.broadcast(new Intent("com.prinonor.DEBUG_PURGE").setClass(app(), DebugPurgeReceiver.class));
        assertEquals(null, TestSupport.nextStartedPackage());
    }

    @Test
    public void listenerDismissesMessagingNotificationsOnly() {
        SpamNotificationListener listener = Robolectric.setupService(SpamNotificationListener.class);
        listener.onListenerConnected();
        shadowOf(listener).addActiveNotification(TestSupport.MESSAGES, 1, new Notification());
        shadowOf(listener).addActiveNotification("com.example.chat", 2, new Notification());
        SpamNotificationListener.dismissMessagingNotifications();
        StatusBarNotification[] left = listener.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals("com.example.chat", left[0].getPackageName());
    }
}
