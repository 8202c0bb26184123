/*
 * Screens each incoming SMS while the protection flag is on. Each message part is checked in turn:
 * a reply from a sender challenged with whoareyou in the last 24 hours is judged valid or
 * bot-like, then blacklisted senders and blacklisted prefixes are handled locally, and anything
 * left is posted to the cloud detection endpoint, whose DetectCallback handles the answer
 * asynchronously. Bot-like replies and blacklist and prefix hits are also sent to the reports
 * endpoint. warnDetectionDown is a separate, hourly-throttled user notification that detection has
 * failed. One shared OkHttpClient carries every request.
 */
package com.prinonor;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import app.core.shim.BigTextStyle;
import app.core.shim.BlockList;
import app.core.shim.DetectCallback;
import app.core.shim.NotificationBuilder;
import app.core.shim.NotificationPoster;
import app.core.shim.ReportCallback;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * A single client is shared so all requests reuse its connection pool and dispatcher; enqueue
     * runs them off the main thread.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Surfaces - at most once per hour - that spam detection is not working.
     * Throttled and silent on failure so it can never spam or crash the receive path.
     */
    public static void warnDetectionDown(Context context, String reason) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
            // A missing timestamp reads as 0, so the first warning passes the hour check.
            long last = prefs.getLong("last_detect_warning_ms", 0L);
            long now = System.currentTimeMillis();
            // With last = 1,000,000 and now = 4,500,000 the gap is 3,500,000 ms, under 3,600,000,
            // so this call returns without posting.
            if (now - last < 60 * 60 * 1000L) return; // already warned this hour
            // The timestamp is saved before posting, so a failure while building or posting still
            // uses up this hour's warning.
            prefs.edit().putLong("last_detect_warning_ms", now).apply();

            NotificationBuilder builder = new NotificationBuilder(context);
            builder.notification.icon = android.R.drawable.stat_notify_error;
            builder.title = NotificationBuilder.limitText("Spam detection is not working");
            builder.text = NotificationBuilder.limitText(reason);
            BigTextStyle style = new BigTextStyle();
            style.bigText = NotificationBuilder.limitText("Messages are not being checked.\n\n"
                    + reason + "\n\nLong-press this notification to copy the reason. Deep Clean still works.");
            builder.setStyle(style);
            builder.priority = Notification.PRIORITY_DEFAULT;
            builder.addFlag(Notification.FLAG_AUTO_CANCEL);

            Intent open = new Intent(context, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 7001 with FLAG_UPDATE_CURRENT and notification id 7001 are fixed, so a
            // later warning replaces the earlier notification rather than stacking.
            PendingIntent pi = PendingIntent.getActivity(context, 7001, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.contentIntent = pi;

            new NotificationPoster(context).post(7001, builder.build());
            android.util.Log.w("PrinoNor_SmsRec", "Warned user that detection is down: " + reason);
        } catch (Exception e) {
            android.util.Log.e("PrinoNor_SmsRec", "Could not show detection warning", e);
        }
    }

    /**
     * Posts sender, message and category as JSON; if building the JSON throws, nothing is sent,
     * and a null value leaves its key out because JSONObject.put with null removes it. The call
     * returns at once and ReportCallback gets the response.
     */
    public static void reportToServer(String sender, String message, String category) {
        JSONObject json = new JSONObject();
        try {
            json.put("sender", sender);
            json.put("message", message);
            json.put("category", category);
        } catch (Exception e) { return; }
        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json"));
        Request request = new Request.Builder()
            .url("https://api.service.example/api/reports.php")
            .addHeader("X-PrinoNor-Token", "YOUR_API_TOKEN")
            .post(body).build();
        httpClient.newCall(request).enqueue(new ReportCallback(0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
        // Protection counts as on when the preference has never been written.
        boolean protectionEnabled = prefs.getBoolean("battery_protection_enabled", true);
        android.util.Log.w("PrinoNor_SmsRec", "onReceive action=" + intent.getAction() + " protection=" + protectionEnabled);
        if (!protectionEnabled) {
            android.util.Log.w("PrinoNor_SmsRec", "Protection disabled in prefs - ignoring message.");
            return;
        }

        String action = intent.getAction();
        // Both the general SMS_RECEIVED broadcast and the SMS_DELIVER broadcast sent to the
        // default SMS app are accepted.
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(action) && !"android.provider.Telephony.SMS_DELIVER".equals(action)) {
            return;
        }

        // getMessagesFromIntent yields one SmsMessage per PDU, so a long text split into parts is
        // screened once per part, each with only its own body.
        for (SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String sender = smsMessage.getDisplayOriginatingAddress();
            String messageBody = smsMessage.getMessageBody();
            android.util.Log.w("PrinoNor_SmsRec", "SMS from " + sender + " len=" + (messageBody == null ? 0 : messageBody.length()));

            // Only treat this as a challenge reply when whoareyou was sent to
            // THIS sender within the last 24 hours.
            boolean wasChallenged = false;
            // The challenge list is read under the SpamGuardianService class monitor so it cannot
            // interleave with other code holding that monitor.
            synchronized (SpamGuardianService.class) {
                String senderDigits = SpamAccessibilityService.normalizeNumber(sender);
                if (!senderDigits.isEmpty()) {
                    // Entries are one per line as digits:millis, e.g. "5550001234:1000"; an empty
                    // list splits into one empty entry that never matches, and colon > 0 skips
                    // entries with no number.
                    String challengedNow = prefs.getString("challenged_numbers", "");
                    long now = System.currentTimeMillis();
                    for (String entry : challengedNow.split("\n")) {
                        int colon = entry.indexOf(':');
                        if (colon > 0 && entry.substring(0, colon).equals(senderDigits)) {
                            // An entry stamped 20 hours ago gives 72,000,000 ms, within
                            // 86,400,000, so the sender counts as challenged; at 25 hours it does
                            // not. Only the first matching entry is read, and a bad timestamp
                            // leaves the flag false.
                            try { wasChallenged = (now - Long.parseLong(entry.substring(colon + 1)) <= 24L * 60 * 60 * 1000); } catch (Exception ignored) {}
                            break;
                        }
                    }
                }
            }

            if (wasChallenged) {
                // They replied to whoareyou: the challenge is used up.
                SpamGuardianService.clearChallenge(context, sender);

                // A reply is invalid unless it is non-empty, is not a bare
                // opt-out word, carries no link and contains no bot keyword.
                boolean isBotReply = true;
                // A null or blank body stays bot-like.
                if (messageBody != null) {
                    // Trimming and lowercasing make "STOP " and "Stop." compare equal to the
                    // phrase list.
                    String body = messageBody.trim().toLowerCase();
                    if (!body.isEmpty()) {
                        boolean isCarrierOptOut = false;
                        String[] carrierPhrases = {"stop", "stopall", "unsubscribe", "cancel", "end", "quit", "remove", "optout", "opt out"};
                        for (String phrase : carrierPhrases) {
                            // An opt-out word counts only as the whole reply, optionally ending in
                            // ? or ., so "stop calling me" is not an opt-out.
                            if (body.equals(phrase) || body.equals(phrase + "?") || body.equals(phrase + ".")) {
                                isCarrierOptOut = true; break;
                            }
                        }

                        // Any link makes the reply bot-like outright. Keywords match as
                        // substrings, so "disclaimer" also hits claim.
                        if (!isCarrierOptOut && !body.contains("http://") && !body.contains("https://") && !body.contains("www.")) {
                            isBotReply = false;
                            // Keyword match: the classic script tells.
                            String[] botKeywords = {"reply yes", "reply y", "claim", "gift card", "winner", "congratulations", "urgent", "expires", "paid for by", "opt out", "text stop"};
                            for (String keyword : botKeywords) {
                                if (body.contains(keyword)) {
                                    isBotReply = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!isBotReply) {
                    // Normal reply: leave the thread alone.
                    android.util.Log.w("PrinoNor_SmsRec", "Valid challenge reply from " + sender + " - leaving thread alone.");
                    // continue moves to the next message part; with the challenge cleared, later
                    // texts from this sender go through the normal checks.
                    continue;
                }

                android.util.Log.w("PrinoNor_SmsRec", "Invalid whoareyou reply from " + sender + " - removing both texts.");
                // Removes the thread and then reports the reply under category challenge_invalid.
                SpamGuardianService.blockSpamThread(context, sender, "Invalid challenge reply");
                reportToServer(sender, messageBody, "challenge_invalid");
                continue;
            }

            // Each branch ends with continue, so a blacklisted sender never reaches the prefix
            // check or cloud detection.
            if (BlockList.isBlacklisted(context, sender)) {
                SpamGuardianService.blockSpamThread(context, sender, "Known Spam SMS");
                reportToServer(sender, messageBody, "blacklist");
                continue;
            }

            // Prefix matches only notify and report; blockSpamThread is not called in this branch.
            if (MainActivity.isBlacklistedPrefix(context, sender)) {
                SpamGuardianService.notifyExecuted(context, sender, "Prefix Blocked SMS");
                reportToServer(sender, messageBody, "prefix");
                continue;
            }

            // Cloud detection
            JSONObject json = new JSONObject();
            try {
                json.put("sender", sender);
                json.put("message", messageBody);
            } catch (Exception e) {
                // If the JSON cannot be built, this part gets no detection at all.
                continue;
            }
            RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json"));
            Request request = new Request.Builder()
                .url("https://api.service.example/api/detect.php")
                .addHeader("X-PrinoNor-Token", "YOUR_API_TOKEN")
                .post(body)
                .build();
            // One request is enqueued per message part, and DetectCallback receives the context,
            // sender and body because it runs after onReceive has returned.
            httpClient.newCall(request).enqueue(new DetectCallback(context, sender, messageBody));
        }
    }
}
