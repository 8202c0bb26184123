package com.prinonor;

import static com.prinonor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.Arrays;
import java.util.HashSet;

import app.core.shim.BlockList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallReceiverTest.EndingTelecom.class)
public class CallReceiverTest extends TestSupport {
    /** The telecom service ends calls by counting them. */
    @Implements(TelecomManager.class)
    public static class EndingTelecom extends ShadowTelecomManager {
        public static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    AudioManager audio;

    @Before
    public void setUp() throws Exception {
        EndingTelecom.ended = 0;
        audio = app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    public static void phoneState(String state, String number) {
        TestSupport.broadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    public static ShadowSmsManager.TextSmsParams lastText() {
        return shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    public static int callLogRows(String number) {
        try (Cursor c = app().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number=?", new String[]{number}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void contactRingsNormally() {
        TestSupport.addContact("Mom", "555-000-1111");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550001111");
        assertNull(lastText());
        assertEquals(0, EndingTelecom.ended);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void unknownCallerIsChallengedAndMutedOnBluetooth() {
        audio.setBluetoothA2dpOn(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550004444");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("whoareyou", lastText().getText());
        assertTrue(BlockList.prefs(app()).getString("challenged_numbers", "").startsWith("5550004444:"));
        assertEquals("+15550004444", SpamGuardianService.pendingSender);

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Still ringing at the 10 s follow-up: the volume comes back then.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550004444");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        TestSupport.advance(10000);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(0, EndingTelecom.ended);
    }

    @Test
    public void blacklistedAndPrefixCallersAreHungUpAndRemoved() {
        BlockList.addToBlacklist(app(), "5550002222");
        BlockList.prefs(app()).edit().putStringSet("blocked_prefixes", new HashSet<>(Arrays.asList("900"))).apply();
        for (String number : Arrays.asList("+15550002222", "+19005550100")) {
            ContentValues row = new ContentValues();
            row.put("number", number);
            app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        }
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+19005550100");
        assertEquals(2, EndingTelecom.ended);
        assertEquals(0, callLogRows("+15550002222") + callLogRows("+19005550100"));
        assertNull(lastText());
        assertEquals(2, shadowOf(app().getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void bouncedChallengeBlacklistsReportsAndHangsUp() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550006666");
        Intent sent = new Intent("com.prinonor.SMS_SENT").setClass(app(), CallReceiver.class).putExtra("number", "+15550006666");
        app().sendOrderedBroadcast(sent, null, null, null, 1, null, null);
        TestSupport.advance(0);
        assertTrue(BlockList.isBlacklisted(app(), "5550006666"));
        assertEquals(1, EndingTelecom.ended);
        assertEquals("", BlockList.prefs(app()).getString("challenged_numbers", ""));
        TestSupport.await(() -> server.reports.stream().anyMatch(r -> r.optString("category").equals("voip_no_sms")));
    }

    /** The background screen asks the server about the caller and hangs up on a spam verdict. */
    @Test
    public void screenCheckHangsUpOnReportedCaller() throws Exception {
        SmsReceiver.reportToServer("+15550007777", "spam", "user");
        TestSupport.await(() -> server.reports.size() == 1);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550007777");
        TestSupport.await(() -> EndingTelecom.ended == 1);
        assertTrue(BlockList.isBlacklisted(app(), "5550007777"));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550008888");
        TestSupport.await(() -> server.detections.size() == 2);
        Thread.sleep(300);
        assertFalse(BlockList.isBlacklisted(app(), "5550008888"));
    }
}
