/*
 * Keeps a foreground service running that watches the SMS and MMS providers, screens out contacts
 * and listed numbers, sends unknown messages to a remote detection API, and starts deletion of
 * spam threads by opening the Messages app for SpamAccessibilityService. blockSpamThread picks one
 * of three paths: queue the number while the device is locked, add it to a purge stamped within
 * the last 25 seconds, or start a new purge. Coordination runs through static fields of
 * SpamAccessibilityService, the deferredAlerts list and the PrinoNorPrefs preferences.
 * flushPendingPurges replays the lock queue after unlock, and postDeferredBlockAlerts posts the
 * alerts held back during a purge.
 */
package com.prinonor;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import shim.LaunchOptions;
import app.core.shim.MessageObserver;
import app.core.shim.BlockList;
import app.core.shim.DetectCallback;
import app.core.shim.NotificationPoster;
import app.core.shim.ReportCallback;
import app.core.shim.PurgeTask;
import app.core.shim.NotificationAction;
import app.core.shim.BigTextStyle;
import app.core.shim.NotificationBuilder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Used only as a started service: onBind returns null and onStartCommand does all setup, so that
 * method can run many times and is written to be repeatable.
 */
public class SpamGuardianService extends Service {

    public static volatile String pendingSender;

    /** Autonomous-execution alerts suppressed during Ghost Hand runs, per batch. */
    public static final List<String> deferredAlerts =
            Collections.synchronizedList(new ArrayList<>());

    /**
     * Created and registered once in onStartCommand and unregistered in onDestroy; the null checks
     * there keep repeated start commands from registering a second observer.
     */
    public MessageObserver smsObserver;
    public MessageObserver mmsObserver;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled with the ids of up to ten recent inbox rows on each start; plain sets with no
     * synchronization of their own.
     */
    public final HashSet<Long> seenSmsIds = new HashSet<>();
    public final HashSet<Long> seenMmsIds = new HashSet<>();
    public boolean active = false;
    /**
     * Posted on mainHandler by every start command after removeCallbacks, so at most one pending
     * copy sits on the main queue.
     */
    public final PurgeTask purgeTask = new PurgeTask(10, this);
    /**
     * Last-ten-digit keys that handleIncoming has already passed to blockSpamThread; the set lives
     * as long as this service instance.
     */
    public final HashSet<String> handledNumbers = new HashSet<>();

    /**
     * Warns the user (at most every six hours) when the accessibility service
     * that performs the deletion is no longer enabled.
     */
    public static void checkAccessibilityWatchdog(SpamGuardianService service) {
        // The check passes as soon as any enabled service id contains this package name; a
        // Throwable while reading the list falls through to the warning instead of returning.
        try {
            AccessibilityManager manager = (AccessibilityManager)
                    service.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager != null) {
                for (AccessibilityServiceInfo info
                        : manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    if (info.getId() != null && info.getId().contains(service.getPackageName())) {
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("PrinoNor_Service", "could not read accessibility state", e);
        }
        Log.w("PrinoNor_Service", "Accessibility watchdog: service is DISABLED - deletion cannot run.");
        SharedPreferences prefs = service.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
        // The default of 0 means the very first failed check always alerts, since now minus 0
        // exceeds the window.
        long lastAlertMs = prefs.getLong("last_a11y_alert_ms", 0L);
        long nowMs = System.currentTimeMillis();
        // 21,600,000 ms is 6 × 3,600,000 ms, so an alert at time T suppresses further alerts until
        // T plus six hours.
        if (nowMs - lastAlertMs < 21600000L) {
            return;
        }
        // The timestamp is stored before posting, so a post that fails for a missing notification
        // permission still starts a new six-hour window.
        prefs.edit().putLong("last_a11y_alert_ms", nowMs).apply();
        // Targets the details page of SpamAccessibilityService through the component-name extra;
        // NEW_TASK is set because the start comes from a notification, not from an activity.
        Intent settings = new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS");
        settings.putExtra("android.intent.extra.COMPONENT_NAME",
                new ComponentName(service, SpamAccessibilityService.class));
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 7101 with FLAG_UPDATE_CURRENT means each later watchdog alert refreshes
        // this same PendingIntent rather than creating another.
        PendingIntent settingsPending = PendingIntent.getActivity(service, 7101, settings,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder nb = new NotificationBuilder(service);
        nb.notification.icon = android.R.drawable.stat_notify_error;
        nb.title = NotificationBuilder.limitText("Spam deletion is switched off");
        nb.text = NotificationBuilder.limitText(
                "Android disabled the accessibility service. Tap to turn it back on.");
        BigTextStyle bts = new BigTextStyle();
        bts.bigText = NotificationBuilder.limitText(
                "Android turned off the accessibility service this app needs to delete spam. "
                + "Messages are still being scanned, but nothing can be removed until it is enabled "
                + "again. Tap to open the setting.");
        nb.setStyle(bts);
        nb.contentIntent = settingsPending;
        nb.priority = Notification.PRIORITY_DEFAULT;
        nb.addFlag(Notification.FLAG_AUTO_CANCEL);
        try {
            // The fixed id 7101 makes a new watchdog alert replace the previous one instead of
            // stacking.
            new NotificationPoster(service).post(7101, nb.build());
        } catch (SecurityException e) {
            Log.e("PrinoNor_Service", "notification permission missing for watchdog", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Create high priority channel for spam executions
        NotificationChannel channel = new NotificationChannel(
                "spam_execution_channel",
                "Spam Execution Alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alerts when a spammer is executed");
        
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Starts the guardian as a foreground service unless battery protection
     * has been switched off.
     */
    public static void ensureRunning(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
            // Default true: running is the normal state.
            if (!prefs.getBoolean("battery_protection_enabled", true)) {
                return;
            }
            // startForegroundService obliges the service to call startForeground shortly
            // afterwards, which onStartCommand does first; any exception from the start request is
            // logged and swallowed.
            context.startForegroundService(new Intent(context, SpamGuardianService.class));
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "ensureRunning failed", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationBuilder builder = new NotificationBuilder(this);
        builder.title = NotificationBuilder.limitText("PrinoNor is Guarding");
        builder.text = NotificationBuilder.limitText("AI Executioner is active in background");
        builder.notification.icon = android.R.drawable.ic_dialog_info;
        builder.priority = Notification.PRIORITY_LOW;

        // Runs before any other work so the deadline that follows startForegroundService is met;
        // id 1 is the notification cancelExecutionAlerts never cancels.
        startForeground(1, builder.build());

        // Register ContentObservers (SMS + MMS). Starting is idempotent.
        Handler handler = new Handler(Looper.getMainLooper());
        if (smsObserver == null) {
            // Both observers share the one main-thread handler created above, so their callbacks
            // run on the main thread.
            smsObserver = new MessageObserver(this, handler, 0);
            getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
        }
        if (mmsObserver == null) {
            mmsObserver = new MessageObserver(this, handler, 1);
            getContentResolver().registerContentObserver(Telephony.Mms.CONTENT_URI, true, mmsObserver);
        }
        // Backlog sweep of messages received since the last run
        long lastRunMs = 0L;
        try {
            SharedPreferences prefs = getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
            // lastRunMs stays 0 if preferences cannot be read, so the query then covers the whole
            // inbox, still capped at ten rows.
            lastRunMs = prefs.getLong("guardian_last_run_ms", 0L);
        } catch (Exception ignored) {}

        long nowMs = System.currentTimeMillis();
        try {
            // Selects inbox SMS newer than the last run, newest first; the LIMIT appended to the
            // sort order caps the sweep at ten rows, so after a long stop only the ten newest are
            // classified.
            Cursor smsCursor = getContentResolver().query(
                    Telephony.Sms.Inbox.CONTENT_URI,
                    null,
                    "date > ?",
                    new String[]{ String.valueOf(lastRunMs) },
                    "date DESC LIMIT 10");
            if (smsCursor != null) {
                // A missing column gives -1, which skips that part of the row instead of throwing
                // from the cursor.
                int idCol = smsCursor.getColumnIndex("_id");
                while (smsCursor.moveToNext()) {
                    if (idCol != -1) {
                        seenSmsIds.add(smsCursor.getLong(idCol));
                    }
                    int addressCol = smsCursor.getColumnIndex("address");
                    int bodyCol = smsCursor.getColumnIndex("body");
                    if (addressCol != -1 && bodyCol != -1) {
                        String sender = smsCursor.getString(addressCol);
                        String body = smsCursor.getString(bodyCol);
                        // Classify each backlog message
                        sweepBacklogMessage(sender, body);
                    }
                }
                smsCursor.close();
            }
            
            Uri mmsUri = Uri.parse("content://mms/inbox");
            // MMS dates are stored in seconds
            long mmsLastRunSec = lastRunMs / 1000L;
            // Example: lastRunMs 90,500 becomes 90, so the MMS query compares seconds against
            // seconds.
            Cursor mmsCursor = getContentResolver().query(
                    mmsUri, null, "date > ?", new String[]{ String.valueOf(mmsLastRunSec) }, "date DESC LIMIT 10");
            if (mmsCursor != null) {
                int mmsIdCol = mmsCursor.getColumnIndex("_id");
                // MMS rows are only recorded as seen here; none of them are classified by this
                // sweep.
                while (mmsCursor.moveToNext()) {
                    if (mmsIdCol != -1) {
                        seenMmsIds.add(mmsCursor.getLong(mmsIdCol));
                    }
                }
                mmsCursor.close();
            }
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "prime failed", e);
        } finally {
            // nowMs was captured before the queries, so messages that arrive during the sweep are
            // newer than the saved cutoff and fall into the next sweep; the save happens even when
            // a query threw.
            saveLastRunTime(this, nowMs);
        }

        // Removing first keeps repeated start commands from stacking several copies of purgeTask
        // on the main queue.
        mainHandler.removeCallbacks(purgeTask);
        mainHandler.post(purgeTask);

        // Schedule the next backup heartbeat alarm
        GuardianAlarmReceiver.scheduleNextAlarm(this);

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent; the intent is never read here.
        return Service.START_STICKY;
    }
    
    /**
     * Filters run cheapest first. Unlike handleIncoming, blocklisted and prefix-matched senders
     * are skipped outright here, so a backlog message never starts a purge or a prefix alert; only
     * unknown senders reach the API.
     */
    public final void sweepBacklogMessage(String rawSender, String message) {
        try {
            if (rawSender == null || rawSender.isEmpty() || "unknown".equals(rawSender)) return;
            if (message == null || message.trim().isEmpty()) return;
            if (MainActivity.isContact(this, rawSender)) return;

            if (BlockList.isBlacklisted(this, rawSender)) return;

            if (MainActivity.isBlacklistedPrefix(this, rawSender)) return;

            classifyMessage(this, rawSender, message);
            
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "backlog sweep failed", e);
        }
    }

    /**
     * Sends an MMS to the detection API; an MMS without a text part is
     * classified on its sender and a media placeholder.
     */
    public static void classifyMms(Context context, String rawSender, String message) {
        // message must not be null here; a blank text part becomes a fixed placeholder so the API
        // always receives a non-empty message.
        if (message.trim().isEmpty()) {
            Log.w("PrinoNor_Service", "MMS from " + rawSender
                    + " has no text part - classifying on sender + media alone");
            message = "[MMS containing media but no text]";
        }
        JSONObject payload = new JSONObject();
        // Any exception while building the payload ends the call without sending anything.
        try {
            payload.put("sender", rawSender);
            payload.put("message", message);
        } catch (Exception e) {
            return;
        }

        Request request = new Request.Builder()
                .url("https://spamfilter.example/api/detect.php")
                .addHeader("X-PrinoNor-Token", "YOUR_API_TOKEN")
                .post(RequestBody.create(payload.toString(),
                        MediaType.parse("application/json")))
                .build();
        // enqueue returns at once; the response is handled on an OkHttp worker thread by
        // DetectCallback, given the context and the raw sender. A new OkHttpClient is built for
        // each call.
        new OkHttpClient().newCall(request)
                .enqueue(new DetectCallback(context, rawSender));
    }

    /** Removes the sender's entries from the call log when the app may write it. */
    public static void deleteCallLog(Context context, String number) {
        try {
            // Without WRITE_CALL_LOG the method returns silently and nothing is deleted.
            if (context.checkSelfPermission("android.permission.WRITE_CALL_LOG") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ContentResolver resolver = context.getContentResolver();
            Uri uri = CallLog.Calls.CONTENT_URI;
            // Each delete matches the number string exactly: "5551234567" removes rows stored as
            // "5551234567" and, in the next line, "+15551234567", but no other formatting of it.
            resolver.delete(uri, "number=?", new String[]{ number });
            context.getContentResolver().delete(uri, "number=?", new String[]{ "+1".concat(number) });
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "call log cleanup failed", e);
        }
    }

    /** Removes the sender from the stored "number:timestamp" challenge list. */
    public static synchronized void clearChallenge(Context context, String rawSender) {
        String key = SpamAccessibilityService.normalizeNumber(rawSender);
        SharedPreferences prefs = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
        // Both challenge methods are static synchronized on this class, so their read-modify-write
        // of this preference string does not interleave within the process.
        String stored = prefs.getString("challenged_numbers", "");
        StringBuilder sb = new StringBuilder();
        for (String entry : stored.split("\n")) {
            int colon = entry.indexOf(':');
            // colon > 0 also drops empty lines and entries without a colon, so the rewrite
            // compacts the list; an empty stored string yields "".
            if (colon > 0 && !entry.substring(0, colon).equals(key)) {
                sb.append(entry);
                sb.append("\n");
            }
        }
        prefs.edit().putString("challenged_numbers", sb.toString()).apply();
    }

    /**
     * Stores a challenge for the sender as "number:timestamp", dropping entries
     * older than a day and any earlier entry for the same number.
     */
    public static synchronized void recordChallenge(Context context, String rawSender) {
        String key = SpamAccessibilityService.normalizeNumber(rawSender);
        // An empty normalized key is never stored.
        if (key.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
        String stored = prefs.getString("challenged_numbers", "");
        StringBuilder sb = new StringBuilder();
        long nowMs = System.currentTimeMillis();
        for (String entry : stored.split("\n")) {
            if (entry.isEmpty()) continue;
            int colon = entry.indexOf(':');
            if (colon <= 0) continue;
            String number = entry.substring(0, colon);
            long stampedAt;
            try {
                // Entries whose timestamp does not parse are discarded from the rewritten list.
                stampedAt = Long.parseLong(entry.substring(colon + 1));
            } catch (Exception e) {
                continue;
            }
            // Example: stored "111:1000\n222:5000\n", key "222", now 86,402,000: 111 is 86,401,000
            // ms old, over the 86,400,000 ms (24 h) limit, so it is dropped; 222 matches the key
            // and is dropped; the result is "222:86402000\n".
            if (nowMs - stampedAt <= 86400000L && !number.equals(key)) {
                sb.append(number);
                sb.append(':');
                sb.append(stampedAt);
                sb.append("\n");
            }
        }
        // The new entry always goes last, so the list stays in order of challenge time.
        sb.append(key).append(':').append(nowMs).append("\n");
        prefs.edit().putString("challenged_numbers", sb.toString()).apply();
        Log.w("PrinoNor_Service", "Challenge recorded for " + key);
    }

    /**
     * Sends the message to the detection API; the response is handled by
     * DetectResultCallback.
     */
    public final void classifyMessage(final Context context, final String rawSender, String message) {
        // Builds the same request as classifyMms but without the blank-text substitution; it reads
        // no instance state despite being an instance method.
        JSONObject payload = new JSONObject();
        try {
            payload.put("sender", rawSender);
            payload.put("message", message);
        } catch (Exception e) {
            return;
        }

        Request request = new Request.Builder()
                .url("https://spamfilter.example/api/detect.php")
                .addHeader("X-PrinoNor-Token", "YOUR_API_TOKEN")
                .post(RequestBody.create(payload.toString(),
                        MediaType.parse("application/json")))
                .build();
        new OkHttpClient().newCall(request)
                .enqueue(new DetectCallback(context, rawSender));
    }

    public final void handleIncoming(String sender, String message) {
        // Same sender guard as the backlog sweep, but a null message becomes "" and is still
        // processed rather than dropped.
        if (sender == null || sender.isEmpty() || "unknown".equals(sender)) return;
        if (message == null) message = "";

        // Skip if contact
        if (MainActivity.isContact(this, sender)) return;

        if (BlockList.isBlacklisted(this, sender)) {
            String digits = MainActivity.extractDigits(sender);
            // Keeps the last ten digits: "15551234567" (11 digits) becomes "5551234567", so forms
            // with and without a leading country digit share one key.
            if (digits.length() > 10) digits = digits.substring(digits.length() - 10);
            // HashSet.add returns false for a key already present, so each known-spam number
            // reaches blockSpamThread once per service instance.
            if (!handledNumbers.add(digits)) return;
            blockSpamThread(this, sender, "Known Spam");
            return;
        }

        if (MainActivity.isBlacklistedPrefix(this, sender)) {
            // A prefix match never purges; it posts an alert whose action opens ExecuteActivity
            // with the sender's digits.
            Intent intent = new Intent(this, ExecuteActivity.class);
            intent.putExtra("sender", MainActivity.extractDigits(sender));
            // Clock-based request codes, with +1 for the second, keep each alert's PendingIntent
            // separate; with one shared code, FLAG_UPDATE_CURRENT would overwrite the sender extra
            // of an earlier alert.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent openAppIntent = new Intent(this, MainActivity.class);
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent openAppPending = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 1, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationBuilder builder = new NotificationBuilder(this);
            builder.notification.icon = android.R.drawable.ic_dialog_alert;
            builder.title = NotificationBuilder.limitText("🚫 Spam Detected!");
            builder.text = NotificationBuilder.limitText(sender + " [Prefix match]");
            builder.contentIntent = openAppPending;
            builder.actions.add(new NotificationAction(pendingIntent));
            builder.priority = Notification.PRIORITY_HIGH;
            builder.addFlag(Notification.FLAG_AUTO_CANCEL);

            try {
                // A clock-based id lets each prefix alert stand alone instead of replacing the
                // last one.
                new NotificationPoster(this).post((int) System.currentTimeMillis(), builder.build());
            } catch (SecurityException e) {
                Log.e("PrinoNor_Service", "Notification permission missing", e);
            }
            return;
        }

        // Senders that are neither contacts, blocklisted nor prefix-matched go to the detection
        // API.
        classifyMessage(this, sender, message);
    }

    /**
     * Three exclusive paths in order: device locked, queue for unlock; purge stamped within 25 s,
     * coalesce into it; otherwise start a new purge. Only the last two call recordBlockedToday.
     */
    public static void blockSpamThread(Context context, String rawSender, String category) {
        String senderDigits = MainActivity.extractDigits(rawSender);
        if (senderDigits.length() > 10) senderDigits = senderDigits.substring(senderDigits.length() - 10);
        // A sender with no digits is ignored before anything is recorded.
        if (senderDigits.isEmpty()) return;

        // Recorded before the lock check, so all three paths pass through it.
        BlockList.recordIncoming(context, senderDigits);

        // isDeviceLocked also treats a screen that is off as locked, so this branch runs even when
        // no keyguard is shown.
        if (isDeviceLocked(context)) {
            Log.w("PrinoNor_Service", "Device locked - queueing " + senderDigits + " for unlock.");
            BlockList.queueForUnlock(context, senderDigits);
            // It is blocked (queued) - report it now.
            postKillReport(rawSender, "[queued until unlock]", category);
            // Cancelling before posting the notice below keeps this notice from being cleared by
            // the same call.
            cancelExecutionAlerts(context);

            // Tell the user what is waiting for the next unlock.
            try {
                int queuedNow;
                // Same BlockList.class lock that isBusy takes when it reads the queue.
                synchronized (BlockList.class) {
                    queuedNow = BlockList.loadQueuedTargets(context).size();
                }
                // Example: one queued number gives "1 spam message will be removed…", three give
                // "3 spam messages".
                String plural = queuedNow == 1 ? "message" : "messages";
                NotificationBuilder nb = new NotificationBuilder(context);
                nb.notification.icon = android.R.drawable.ic_lock_lock;
                nb.title = NotificationBuilder.limitText("Spam queued while locked");
                nb.text = NotificationBuilder.limitText(
                        queuedNow + " spam " + plural + " will be removed when you unlock your phone.");
                BigTextStyle bts = new BigTextStyle();
                bts.bigText = NotificationBuilder.limitText(
                        "Your screen was locked, so PrinoNor could not open Google Messages to remove the "
                        + "thread. " + queuedNow + " " + plural + " are queued and will be deleted "
                        + "automatically the next time you unlock.");
                nb.setStyle(bts);
                nb.priority = Notification.PRIORITY_DEFAULT;
                nb.addFlag(Notification.FLAG_AUTO_CANCEL);
                // The fixed id 424243 replaces the previous queued notice, and ONLY_ALERT_ONCE
                // keeps that update from sounding again while it is still shown.
                nb.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
                Intent open = new Intent(context, MainActivity.class);
                // Request code 0 with the same MainActivity intent as notifyExecuted, so both
                // resolve to one shared PendingIntent.
                nb.contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
                new NotificationPoster(context).post(424243, nb.build());
                Log.w("PrinoNor_Service", "Notified user: spam queued while locked (" + queuedNow + ")");
            } catch (SecurityException e) {
                Log.e("PrinoNor_Service", "locked deferral notification blocked", e);
            }
            return;
        }

        // A purge stamped within the last 25 seconds is still running:
        // add this number to its queue instead of starting another run.
        long purgeStampedAt = SpamAccessibilityService.queuedAtMillis;
        // A stamp of 0 means no purge. Example: stamped 10 s ago, 10,000 < 25,000, so this call
        // coalesces; stamped 30 s ago, a new run starts below.
        if (purgeStampedAt != 0L && System.currentTimeMillis() - purgeStampedAt < 25 * 1000L) {
            Log.w("PrinoNor_Service", "Purge already active - coalescing target " + senderDigits);
            if (!senderDigits.isEmpty()) {
                // The deque is created on first use, and the contains check keeps each number in
                // it once.
                if (SpamAccessibilityService.pendingNumbers == null) {
                    SpamAccessibilityService.pendingNumbers = new ArrayDeque<>();
                }
                if (!SpamAccessibilityService.pendingNumbers.contains(senderDigits)) {
                    SpamAccessibilityService.pendingNumbers.add(senderDigits);
                }
            }
            cancelExecutionAlerts(context);
            boolean messagesForeground = false;
            try {
                ActivityManager am = (ActivityManager)
                        context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    // Only the top task is inspected; any failure or empty result leaves
                    // messagesForeground false, which leads to a relaunch.
                    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                    if (tasks != null && !tasks.isEmpty()) {
                        ComponentName top = tasks.get(0).topActivity;
                        messagesForeground = top != null && "com.google.android.apps.messaging".equals(top.getPackageName());
                    }
                }
            } catch (Exception ignored) {
                // Unknown foreground state: fall through to a re-fire.
            }
            // Only re-fire Messages when it's NOT already foregrounded.
            if (!messagesForeground) {
                SpamNotificationListener.dismissMessagingNotifications();
                openMessagesApp(context);
            }
            // Coalesced numbers count toward today's total but get no kill report or executed
            // alert on this path.
            recordBlockedToday(context, senderDigits);
            return;
        }

        // Queue only this number and open Messages for the accessibility purge.
        postKillReport(rawSender, "[thread deleted via Ghost Hand]", category);
        // Replaces the pending list with just this number rather than appending, before Messages
        // is opened for the accessibility service to work through it.
        SpamAccessibilityService.setPendingNumbers(Collections.singletonList(senderDigits));

        cancelExecutionAlerts(context);
        // Alerts and messaging notifications are cleared before the launch, and the executed alert
        // is posted after, so cancelExecutionAlerts does not remove it.
        SpamNotificationListener.dismissMessagingNotifications();
        openMessagesApp(context);
        // notifyExecuted checks queuedAtMillis at this moment, so it either posts now or stores
        // the alert in deferredAlerts for the summary.
        notifyExecuted(context, rawSender, category + " (Ghost)");
        recordBlockedToday(context, senderDigits);
    }

    /**
     * Posts the single summary alert for everything that was deferred while
     * a purge was running.
     */
    public static void postDeferredBlockAlerts(Context context) {
        // Quick check without the lock; the snapshot is checked again because another thread may
        // drain the list between this check and the copy.
        if (deferredAlerts.isEmpty()) return;
        final List<String> snapshot;
        // Copy and clear run under the list's own monitor, the lock synchronizedList itself uses,
        // so an alert added concurrently lands in this snapshot or in the next call's.
        synchronized (deferredAlerts) {
            snapshot = new ArrayList<>(deferredAlerts);
            deferredAlerts.clear();
        }
        if (snapshot.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (String alert : snapshot) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(alert);
        }
        try {
            NotificationBuilder nb = new NotificationBuilder(context);
            nb.notification.icon = android.R.drawable.ic_dialog_alert;
            // Example: three deferred entries give the title "3 spam threads blocked", collapsed
            // text showing the first entry, and expanded text listing all three on separate lines.
            nb.title = NotificationBuilder.limitText(
                    snapshot.size() == 1 ? "Spam blocked" : (snapshot.size() + " spam threads blocked"));
            nb.text = NotificationBuilder.limitText(snapshot.get(0));
            BigTextStyle bts = new BigTextStyle();
            bts.bigText = NotificationBuilder.limitText(sb.toString());
            nb.setStyle(bts);
            nb.priority = Notification.PRIORITY_DEFAULT;
            nb.addFlag(Notification.FLAG_AUTO_CANCEL);
            Intent open = new Intent(context, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nb.contentIntent = PendingIntent.getActivity(context, 7301, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Fixed id 7301, so a later summary replaces the previous one.
            new NotificationPoster(context).post(7301, nb.build());
            Log.w("PrinoNor_Service", "Posted " + snapshot.size() + " deferred block alert(s).");
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "Could not post deferred alerts", e);
        }
    }

    /**
     * Replays any thread deletions that were queued while the device was
     * locked: the numbers go back into the pending list and Messages is
     * reopened.
     */
    public static void flushPendingPurges(Context context) {
        // While locked the queue is left untouched, so the numbers stay for the next attempt.
        if (isDeviceLocked(context)) {
            Log.w("PrinoNor_Service", "flushPendingPurges skipped - still locked.");
            return;
        }
        ArrayList<String> queued = BlockList.takeQueued(context);
        // An empty queue ends the call before any alert is cleared or any app is opened.
        if (queued.isEmpty()) return;
        Log.w("PrinoNor_Service", "Replaying " + queued.size() + " queued purge(s) after unlock.");
        // All queued numbers go into the pending list at once, replacing what was there, and one
        // Messages launch covers them all.
        SpamAccessibilityService.setPendingNumbers(queued);
        cancelExecutionAlerts(context);
        SpamNotificationListener.dismissMessagingNotifications();
        openMessagesApp(context);
    }

    /**
     * Sends sender, description and category to the reports endpoint without waiting; exceptions
     * while building are logged and the response goes to ReportCallback.
     */
    public static void postKillReport(String sender, String message, String category) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("sender", sender);
            payload.put("message", message);
            payload.put("category", category);
            Request request = new Request.Builder()
                    .url("https://spamfilter.example/api/reports.php")
                    .addHeader("X-PrinoNor-Token", "YOUR_API_TOKEN")
                    .post(RequestBody.create(payload.toString(),
                            MediaType.parse("application/json")))
                    .build();
            new OkHttpClient().newCall(request)
                    .enqueue(new ReportCallback(1));
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "kill log build failed", e);
        }
    }

    /**
     * Tries four launches in turn and stops at the first one accepted: the package's launch
     * intent, the conversation list activity by class name, the package's main activity by class
     * name, then ACTION_VIEW on "sms:" for the default SMS handler.
     */
    public static void openMessagesApp(Context context) {
        Intent intent = null;
        try {
            intent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.google.android.apps.messaging");
            if (intent != null) {
                // NEW_TASK is required to start an activity from a non-activity context;
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "launch intent lookup failed", e);
        }
        // A lookup failure leaves intent null and goes straight to the class-name attempts.
        if (intent != null && tryLaunchIntent(context, intent)) return;
        // Fall back to starting the activity directly by component name.
        if (intent == null) {
            Log.w("PrinoNor_Service", "No launch intent for Messages - trying direct component.");
        }
        Intent direct = new Intent();
        direct.setClassName("com.google.android.apps.messaging",
                "com.google.android.apps.messaging.ui.ConversationListActivity");
        direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (tryLaunchIntent(context, direct)) return;
        // Then the generic MainActivity of Google Messages.
        Intent mainIntent = new Intent();
        mainIntent.setClassName("com.google.android.apps.messaging",
                "com.google.android.apps.messaging.main.MainActivity");
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (tryLaunchIntent(context, mainIntent)) return;
        // Last resort: hand the task to whatever the user set as default SMS.
        try {
            Intent smsView = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            smsView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(smsView);
            Log.w("PrinoNor_Service", "Opened SMS handler via ACTION_VIEW fallback.");
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "Unable to open any messaging app", e);
        }
    }

    /**
     * Returns true when startActivity returned without throwing, meaning the system accepted the
     * request; false lets openMessagesApp move to its next attempt.
     */
    public static boolean tryLaunchIntent(Context context, Intent intent) {
        try {
            // On API 29 and later the start carries an options Bundle built from basic
            // ActivityOptions passed through LaunchOptions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Start with options adjusted by LaunchOptions on API 29+.
                context.startActivity(intent,
                        LaunchOptions
                                .from(ActivityOptions.makeBasic())
                                .toBundle());
            } else {
                context.startActivity(intent);
            }
            Log.w("PrinoNor_Service", "Google Messages launched for Ghost Hand.");
            return true;
        } catch (Exception e) {
            // Log full name + message + component of the failed launch.
            Log.e("PrinoNor_Service",
                    "Messages launch failed for "
                    + (intent.getComponent() == null ? "?" : intent.getComponent().getClassName())
                    + ": " + e.getClass().getName() + ": " + e.getMessage(),
                    e);
            return false;
        }
    }

    /**
     * True when the keyguard is up or the screen is off (interactive=false).
     * Deliberately fail-CLOSED - if we cannot determine state, assume locked.
     */
    public static boolean isDeviceLocked(Context context) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // The keyguard is checked first; if it is not locked, a screen that is not interactive
            // counts as locked. A missing PowerManager yields false.
            if (km != null && km.isKeyguardLocked()) return true;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && !pm.isInteractive();
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "lock check failed - assuming locked", e);
            return true;
        }
    }

    public static void saveLastRunTime(Context context, long ms) {
        try {
            // apply writes asynchronously; the stored value is the cutoff for the next backlog
            // sweep in onStartCommand.
            context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("guardian_last_run_ms", ms)
                    .apply();
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "could not persist last-run timestamp", e);
        }
    }

    /**
     * Dismisses every active notification of the app except the foreground
     * service one (id 1) before a Ghost Hand run.
     */
    public static void cancelExecutionAlerts(Context context) {
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            int cancelled = 0;
            if (nm != null) {
                // getActiveNotifications returns only this app's notifications, so alerts from
                // other apps are untouched, while the watchdog, queued and summary notices here
                // are all cleared.
                for (StatusBarNotification n : nm.getActiveNotifications()) {
                    // Never touch the foreground service notification.
                    if (n.getId() != 1) {
                        // The tag is passed along so tagged notifications are cancelled under
                        // their own key.
                        nm.cancel(n.getTag(), n.getId());
                        cancelled++;
                    }
                }
            }
            Log.w("PrinoNor_Service", "Cleared " + cancelled + " execution alert(s) before Ghost Hand run.");
        } catch (Exception e) {
            Log.e("PrinoNor_Service", "cancelExecutionAlerts failed", e);
        }
    }

    /** Busy while a purge stamped in the last 25 s may still run or numbers wait for an unlock. */
    public static boolean isBusy(Context context) {
        long stampedAt = SpamAccessibilityService.queuedAtMillis;
        // Same 25-second window as blockSpamThread: stamped 24 s ago counts as busy, 26 s ago
        // falls through to the queue check.
        if (stampedAt != 0L && System.currentTimeMillis() - stampedAt < 25 * 1000L) return true;
        synchronized (BlockList.class) {
            // Queue read under the BlockList.class lock, the same one blockSpamThread holds when
            // counting.
            return !BlockList.loadQueuedTargets(context).isEmpty();
        }
    }

    public static void notifyExecuted(Context context, String sender, String message) {
        long stampedAt = SpamAccessibilityService.queuedAtMillis;
        boolean autonomousRunning = stampedAt != 0L
                && System.currentTimeMillis() - stampedAt < 25 * 1000L;
        // Inside the window the alert is stored as "sender [message]" for postDeferredBlockAlerts
        // to post later as one summary.
        if (autonomousRunning) {
            Log.w("PrinoNor_Service", "Deferring execution alert until purge finishes: " + sender);
            deferredAlerts.add(sender + " [" + message + "]");
            return;
        }
        NotificationBuilder builder = new NotificationBuilder(context);
        builder.notification.icon = android.R.drawable.ic_dialog_alert;
        builder.title = NotificationBuilder.limitText("🚫 Spam Executed!");
        builder.text = NotificationBuilder.limitText("Blocked " + sender + " [" + message + "]");
        builder.priority = Notification.PRIORITY_HIGH;
        // DEFAULT_ALL requests the default sound, vibration and lights for this alert.
        builder.notification.defaults = Notification.DEFAULT_ALL;
        builder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        builder.addFlag(Notification.FLAG_AUTO_CANCEL);

        // Intent to launch MainActivity
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );
        builder.contentIntent = pendingIntent;

        try {
            // A clock-based id lets executed alerts stack instead of replacing one another.
            new NotificationPoster(context).post((int) System.currentTimeMillis(), builder.build());
        } catch (SecurityException e) {
            Log.e("PrinoNor_Service", "Notification permission missing", e);
        }
    }

    @Override
    public final void onDestroy() {
        // Only observers that were actually created are unregistered, since onStartCommand may
        // never have run.
        if (smsObserver != null) getContentResolver().unregisterContentObserver(smsObserver);
        if (mmsObserver != null) getContentResolver().unregisterContentObserver(mmsObserver);
        super.onDestroy();
    }


    /** Formats the current local date as yyyy-MM-dd — the daily-counter key. */
    public static String todayKey() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1, so index 0 becomes "01"; Locale.US keeps
        // the digits ASCII whatever the device locale, so keys stay comparable.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Counts every executed block for the day and remembers each blocked
     * number in normalized form. The counter resets itself on a day boundary.
     */
    public static void recordBlockedToday(Context context, String rawSender) {
        SharedPreferences p = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
        String today = todayKey();
        // A stored day that differs from today, or none at all, resets both the counter and the
        // number set.
        boolean sameDay = today.equals(p.getString("blocked_day", ""));
        // count + 1 is written on every call, so a number blocked twice counts twice while the set
        // keeps it once. Example: stored day is yesterday with count 7, so count starts at 0 and 1
        // is saved.
        int count = sameDay ? p.getInt("blocked_today", 0) : 0;
        // A new set is built because the one returned by getStringSet must not be modified in
        // place.
        Set<String> numbers = new LinkedHashSet<>();
        if (sameDay) {
            Set<String> stored = p.getStringSet("blocked_today_numbers", null);
            if (stored != null) numbers.addAll(stored);
        }
        String key = SpamAccessibilityService.normalizeNumber(rawSender);
        // An empty normalized key still increments the counter but is not added to the set.
        if (!key.isEmpty()) numbers.add(key);
        p.edit()
                .putString("blocked_day", today)
                .putInt("blocked_today", count + 1)
                .putStringSet("blocked_today_numbers", numbers)
                .apply();
    }
}
