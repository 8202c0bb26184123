package com.prinonor;

import static com.prinonor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import app.core.shim.BlockList;
import standin.MessagesScreen;

@RunWith(RobolectricTestRunner.class)
public class GhostHandTest extends TestSupport {
    SpamAccessibilityService service;
    MessagesScreen messages;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(SpamAccessibilityService.class);
        messages = new MessagesScreen(service, "(555) 000-3333", "Mom", "+1 555-000-2222");
        service.onServiceConnected();
    }

    /** Lets the purge ticks run, with Messages answering each swipe, until the run ends. */
    public void runTicks(int seconds) {
        for (int i = 0; i < seconds * 10 && ShadowToast.getTextOfLatestToast() == null; i++) {
            TestSupport.advance(100);
            messages.react();
        }
    }

    @Test
    public void blockSpamThreadPurgesTheRowAndSummarizes() {
        SpamGuardianService.blockSpamThread(app(), "+15550003333", "Test");
        assertEquals(TestSupport.MESSAGES, TestSupport.nextStartedPackage());
        assertEquals(1, SpamGuardianService.deferredAlerts.size());
        SpamGuardianService.blockSpamThread(app(), "+15550002222", "Test");
        assertEquals(Arrays.asList("5550003333", "5550002222"), Arrays.asList(SpamAccessibilityService.pendingNumbers.toArray()));

        runTicks(30);
        assertEquals("Ghost Hand complete.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Mom"), messages.rows);
        assertEquals("Spam blocked", TestSupport.title(TestSupport.notification(7301)));
    }

    @Test
    public void rowThatStaysIsSwipedOnceMoreThenSkipped() {
        messages.staying.add("(555) 000-3333");
        SpamGuardianService.blockSpamThread(app(), "+15550003333", "Test");
        runTicks(60);
        assertEquals("Ghost Hand complete.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, messages.gesturesSeen);
    }

    @Test
    public void missingRowScrollsTheListUntilItShows() {
        SpamAccessibilityService.setPendingNumbers(Arrays.asList("5550009999", "5550003333"));
        for (int i = 0; i < 50 && messages.scrolls < 2; i++) {
            TestSupport.advance(100);
            messages.react();
        }
        messages.rows.add("555-000-9999");
        runTicks(30);
        assertEquals("Ghost Hand complete.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Mom", "+1 555-000-2222"), messages.rows);
    }

    @Test
    public void rowNeverShownIsSkippedAfterThreeScrolls() {
        SpamAccessibilityService.setPendingNumbers(Collections.singletonList("5550009999"));
        runTicks(10);
        assertEquals("Ghost Hand complete.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, messages.scrolls);
        assertEquals(0, messages.gesturesSeen);
    }

    @Test
    public void pictureInPictureHoldsThenRequeues() {
        AccessibilityWindowInfo video = AccessibilityWindowInfo.obtain();
        shadowOf(video).setPictureInPicture(true);
        shadowOf(service).setWindows(Collections.singletonList(video));
        SpamAccessibilityService.setPendingNumbers(Arrays.asList("5550003333", "5550002222"));
        TestSupport.advance(3000);
        assertEquals("Spam queued", TestSupport.title(TestSupport.notification(424242)));
        TestSupport.advance(61000);
        assertEquals(Arrays.asList("5550003333", "5550002222"), BlockList.loadQueuedTargets(app()));
        assertFalse(SpamAccessibilityService.queued);
        assertEquals(3, messages.rows.size());
    }

    @Test
    public void rescanRequeuesTodaysBlockedThreadsStillListed() {
        SpamGuardianService.recordBlockedToday(app(), "5550003333");
        SpamGuardianService.recordBlockedToday(app(), "5550007777");
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(TestSupport.MESSAGES);
        BlockList.queueForUnlock(app(), "5550008888");
        service.onAccessibilityEvent(event);
        assertFalse(SpamAccessibilityService.queued);

        BlockList.takeQueued(app());
        service.onAccessibilityEvent(event);
        assertTrue(SpamAccessibilityService.queued);
        assertEquals(Collections.singletonList("5550003333"), Arrays.asList(SpamAccessibilityService.pendingNumbers.toArray()));
        assertTrue(BlockList.loadQueuedTargets(app()).isEmpty());
    }
}
