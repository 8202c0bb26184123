package com.prinonor;

import static com.prinonor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.core.shim.BlockList;

@RunWith(RobolectricTestRunner.class)
public class MmsTest extends TestSupport {
    public static void insertMms(long id, String from, String contentType, String text) {
        ContentValues mms = new ContentValues();
        mms.put("_id", id);
        mms.put("date", System.currentTimeMillis() / 1000);
        app().getContentResolver().insert(Uri.parse("content://mms/inbox"), mms);
        ContentValues addr = new ContentValues();
        addr.put("address", from);
        addr.put("type", 137);
        app().getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        ContentValues part = new ContentValues();
        part.put("mid", id);
        part.put("ct", contentType);
        part.put("text", text);
        app().getContentResolver().insert(Uri.parse("content://mms/part"), part);
    }

    public static void push(long id) {
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setDataAndType(Uri.parse("content://mms/" + id), "application/vnd.wap.mms-message");
        push.setClass(app(), MmsReceiver.class);
        TestSupport.broadcast(push);
    }

    @Test
    public void spamMmsSenderIsBlocked() throws Exception {
        insertMms(7, "+15550003333", "text/plain", "Claim your gift card");
        push(7);
        TestSupport.advance(2500);
        TestSupport.await(() -> server.detections.size() == 1 && SpamAccessibilityService.pendingNumbers.contains("5550003333"));
        assertEquals("Claim your gift card", server.detections.get(0).getString("message"));
        assertTrue(BlockList.isBlacklisted(app(), "+15550003333"));
    }

    @Test
    public void mediaOnlyMmsIsJudgedOnThePlaceholder() throws Exception {
        insertMms(8, "+15550004444", "image/jpeg", null);
        push(8);
        TestSupport.advance(2500);
        TestSupport.await(() -> server.detections.size() == 1);
        assertEquals("[MMS containing media but no text]", server.detections.get(0).getString("message"));
    }

    @Test
    public void unreadableMmsIsRetriedThenGivenUp() throws Exception {
        push(9);
        TestSupport.advance(2500);
        insertMms(9, "+15550003333", "text/plain", "winner");
        TestSupport.advance(2500);
        TestSupport.await(() -> server.detections.size() == 1);

        push(10);
        TestSupport.advance(2500 * 3);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        Thread.sleep(300);
        assertEquals(1, server.detections.size());
    }
}
