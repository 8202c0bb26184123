package com.prinonor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import standin.DetectionServer;
import standin.PhoneProviders;

/**
 * The app's host set up as a phone would be: permissions, providers, Messages, a clean state, and
 * for the tests that extend it, the detection server stand-in.
 */
public abstract class TestSupport {
    public static final String MESSAGES = "com.google.android.apps.messaging";

    public DetectionServer server;

    @Before
    public void setUpPhoneAndServer() throws Exception {
        setUpPhone();
        server = startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUpPhone() {
        shadowOf(app()).grantPermissions(MainActivity.PERMISSIONS);
        PhoneProviders.install();
        ComponentName list = new ComponentName(MESSAGES, MESSAGES + ".ui.ConversationListActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(list);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(list, launcher);
        SpamAccessibilityService.pendingNumbers = new ArrayDeque<>();
        SpamAccessibilityService.queued = false;
        SpamAccessibilityService.queuedAtMillis = 0L;
        SpamGuardianService.deferredAlerts.clear();
        SpamGuardianService.pendingSender = null;
        CallReceiver.savedVolume = null;
        SpamNotificationListener.instance = null;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    public static DetectionServer startServer() throws Exception {
        return new DetectionServer().start();
    }

    /** Runs the main looper until the condition holds, letting the HTTP threads answer meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Uri insertSms(String address, String body) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("date", System.currentTimeMillis());
        return app().getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
    }

    public static void addContact(String name, String number) {
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("data1", number);
        app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), row);
    }

    /** An SMS_RECEIVED intent carrying one GSM deliver PDU (UCS-2 text). */
    public static Intent smsIntent(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    public static Notification notification(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    public static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The package of the next activity the app started, or null. */
    public static String nextStartedPackage() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        if (started == null) return null;
        return started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage();
    }
}
