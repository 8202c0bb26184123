package com.prinonor;

import static com.prinonor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.HashSet;

import app.core.shim.BlockList;

@RunWith(RobolectricTestRunner.class)
public class GuardianServiceTest extends TestSupport {
    public static Notification titled(String title) {
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(TestSupport.title(n))) return n;
        }
        return null;
    }

    @Test
    public void startSweepsBacklogThenWatchesNewMessages() throws Exception {
        TestSupport.addContact("Mom", "+1 555 000 1111");
        TestSupport.insertSms("+15550001111", "Claim your prize");
        TestSupport.insertSms("+15550003333", "You are a WINNER, claim now");
        BlockList.addToBlacklist(app(), "5550002222");
        BlockList.prefs(app()).edit().putStringSet("blocked_prefixes", new HashSet<>(Arrays.asList("800"))).apply();

        ServiceController<SpamGuardianService> controller = Robolectric.buildService(SpamGuardianService.class).create();
        SpamGuardianService service = controller.get();
        controller.startCommand(0, 1);
        assertEquals("PrinoNor is Guarding", TestSupport.title(shadowOf(service).getLastForegroundNotification()));
        assertNotNull(shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        // The backlog: the contact is skipped, the unknown sender is judged spam and blocked.
        TestSupport.await(() -> SpamAccessibilityService.pendingNumbers.contains("5550003333"));
        assertEquals(1, server.detections.size());
        assertTrue(BlockList.isBlacklisted(app(), "5550003333"));

        // New rows reach handleIncoming through the observer.
        TestSupport.insertSms("+15550001111", "Call me back");
        TestSupport.insertSms("+1 555 000 2222", "again");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SpamAccessibilityService.pendingNumbers.contains("5550002222"));
        TestSupport.insertSms("+18005550100", "Hello there");
        shadowOf(Looper.getMainLooper()).idle();
        Notification alert = titled("🚫 Spam Detected!");
        Intent execute = shadowOf(alert.actions[0].actionIntent).getSavedIntent();
        assertEquals(ExecuteActivity.class.getName(), execute.getComponent().getClassName());
        assertEquals("18005550100", execute.getStringExtra("sender"));
        TestSupport.insertSms("+15550004444", "See you at dinner");
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.await(() -> server.detections.size() == 2);
        assertEquals("+15550004444", server.detections.get(1).getString("sender"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BlockList.isBlacklisted(app(), "5550004444"));
        assertFalse(BlockList.isBlacklisted(app(), "5550001111"));
    }

    /** The periodic task warns that the accessibility service is off, at most once in six hours. */
    @Test
    public void watchdogWarnsWhenAccessibilityIsOffThrottled() {
        SpamGuardianService service = Robolectric.buildService(SpamGuardianService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spam deletion is switched off", TestSupport.title(TestSupport.notification(7101)));
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        manager.cancelAll();
        SpamGuardianService.checkAccessibilityWatchdog(service);
        assertEquals(null, TestSupport.notification(7101));
    }

    @Test
    public void bootAndAlarmRestartTheGuardianUnlessProtectionIsOff() {
        TestSupport.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SpamGuardianService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        TestSupport.broadcast(new Intent(app(), GuardianAlarmReceiver.class));
        assertEquals(SpamGuardianService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        BlockList.prefs(app()).edit().putBoolean("battery_protection_enabled", false).apply();
        TestSupport.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.broadcast(new Intent(app(), GuardianAlarmReceiver.class));
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }
}
