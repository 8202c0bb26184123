package com.prinonor;

import static com.prinonor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.core.shim.BlockList;

@RunWith(RobolectricTestRunner.class)
public class LockedDeviceTest extends TestSupport {
    @Test
    public void spamQueuedWhileLockedIsReplayedOnUnlock() throws Exception {
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        SpamGuardianService.blockSpamThread(app(), "+15550003333", "Test");
        SpamGuardianService.blockSpamThread(app(), "+15550002222", "Test");
        assertEquals("2 spam messages will be removed when you unlock your phone.", String.valueOf(
                TestSupport.notification(424243).extras.getCharSequence("android.text")));
        TestSupport.await(() -> server.reports.size() == 2);
        assertEquals("[queued until unlock]", server.reports.get(0).getString("message"));

        TestSupport.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSupport.advance(1200);
        assertEquals(Arrays.asList("5550003333", "5550002222"), BlockList.loadQueuedTargets(app()));
        assertEquals(null, TestSupport.nextStartedPackage());

        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        TestSupport.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSupport.advance(1200);
        assertTrue(BlockList.loadQueuedTargets(app()).isEmpty());
        assertEquals(Arrays.asList("5550003333", "5550002222"), Arrays.asList(SpamAccessibilityService.pendingNumbers.toArray()));
        assertEquals(TestSupport.MESSAGES, TestSupport.nextStartedPackage());
    }

    @Test
    public void unlockWithEmptyQueueDoesNothing() {
        TestSupport.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSupport.advance(1200);
        assertEquals(null, TestSupport.nextStartedPackage());
        assertTrue(SpamAccessibilityService.pendingNumbers.isEmpty());
    }
}
