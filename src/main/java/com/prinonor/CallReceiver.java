package com.prinonor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.core.shim.BlockList;
import app.core.shim.ScreenCheckTask;
import app.core.shim.SpamTask;

public class CallReceiver extends BroadcastReceiver {

    public static Integer savedVolume = null;

    public static void restoreVolume(Context context) {
        final Integer toRestore = savedVolume;
        savedVolume = null; // claim it so a duplicate event can't restore twice
        if (toRestore == null) return;
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Set it back absolutely rather than adjusting by one, so we land
                // exactly where the user started.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, toRestore, 0);
            }
        } catch (Exception e) {
            Log.e("PrinoNor_CallRec", "restore failed", e);
        }
    }

    /**
     * Ends the current call through the telecom service.
     */
    public static void hangUp(Context context) {
        try {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom != null) telecom.endCall();
        } catch (Exception e) {
            Log.e("PrinoNor_CallRec", "Hangup failed", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String action = intent.getAction();

        if ("android.intent.action.PHONE_STATE".equals(action) && state != null) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                SharedPreferences prefs = context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
                if (!prefs.getBoolean("battery_protection_enabled", true)) return;

                String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (incomingNumber == null) return;

                // Known contacts are left alone: their ring volume is restored.
                boolean isContact = !incomingNumber.isEmpty() && MainActivity.isContact(context, incomingNumber);
                if (isContact) {
                    restoreVolume(context);
                    return;
                }

                // Mute the ringer only when Bluetooth audio is active (A2DP/SCO on,
                // or a Bluetooth output device present). On a detection failure the
                // ringer is left as it is.
                boolean muteRinger = false;
                try {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
                            muteRinger = true;
                        } else {
                            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                            if (devices != null) {
                                for (AudioDeviceInfo d : devices) {
                                    int type = d.getType();
                                    if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                            || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                                        muteRinger = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e("PrinoNor_CallRec", "could not read Bluetooth audio state", t);
                    muteRinger = false;
                }
                if (muteRinger) {
                    try {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            if (savedVolume == null) {
                                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                            }
                            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("PrinoNor_CallRec", "mute failed", e);
                    }
                }

                // Strip formatting and reduce to the last 10 digits (drops +1 / country
                // code).
                String sender = incomingNumber.replaceAll("[^0-9]", "");
                if (sender.length() > 10) sender = sender.substring(sender.length() - 10);

                // Background screen check of the caller's number.
                if (sender.length() >= 7) {
                    new Thread(new ScreenCheckTask(this, sender, context, incomingNumber),
                            "SISP-Screen").start();
                }

                // Blacklisted numbers are hung up on at once, without a challenge.
                if (BlockList.isBlacklisted(context, incomingNumber)) {
                    SpamGuardianService.notifyExecuted(context, incomingNumber, "Blacklisted");
                    SpamGuardianService.deleteCallLog(context, incomingNumber);
                    hangUp(context);
                    return;
                }

                if (MainActivity.isBlacklistedPrefix(context, incomingNumber)) {
                    SpamGuardianService.notifyExecuted(context, incomingNumber, "Prefix Blocked");
                    SpamGuardianService.deleteCallLog(context, incomingNumber);
                    hangUp(context);
                } else {
                    // Send 'whoareyou'
                    try {
                        SmsManager smsManager = SmsManager.getDefault();

                        // Track the SMS sending result
                        Intent sentIntent = new Intent("com.prinonor.SMS_SENT");
                        sentIntent.setClass(context, CallReceiver.class);
                        sentIntent.putExtra("number", incomingNumber);
                        // Unique requestCode per number so concurrent calls don't collide.
                        PendingIntent sentPI = PendingIntent.getBroadcast(context, incomingNumber.hashCode(), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        smsManager.sendTextMessage(incomingNumber, null, "whoareyou", sentPI, null);

                        // Remember we challenged this number.
                        SpamGuardianService.recordChallenge(context, incomingNumber);

                        // Mark the pending caller and schedule the 10s follow-up check.
                        SpamGuardianService.pendingSender = incomingNumber;
                        new Handler(Looper.getMainLooper()).postDelayed(new SpamTask(incomingNumber, 4, context), 10000);

                    } catch (Exception e) {
                        // SMS failed: blacklist and hang up
                        BlockList.addToBlacklist(context, incomingNumber);
                        SpamGuardianService.notifyExecuted(context, incomingNumber, "SMS Failed");
                        hangUp(context);
                    }

                    // Remember the last caller
                    if (!incomingNumber.isEmpty()) {
                        context.getSharedPreferences("PrinoNorDB", Context.MODE_PRIVATE)
                                .edit().putString("last_caller", incomingNumber).apply();
                    }
                }
            } else {
                SpamGuardianService.pendingSender = null;
                // A call ended - give the volume back.
                restoreVolume(context);
            }
        } else if ("com.prinonor.SMS_SENT".equals(action)) {
            // Evaluate the send result of the whoareyou text.
            int resultCode = getResultCode();
            String failedTarget = intent.getStringExtra("number");
            android.util.Log.w("PrinoNor_CallRec", "whoareyou send result=" + resultCode + " for " + failedTarget);

            // Anything other than RESULT_OK means the number can't take SMS:
            // treat it as VoIP/spoof and kill the call.
            if (resultCode != Activity.RESULT_OK && failedTarget != null && !failedTarget.isEmpty()) {
                android.util.Log.w("PrinoNor_CallRec", "whoareyou bounced (" + resultCode + ") - treating " + failedTarget + " as VoIP/spoof.");
                BlockList.addToBlacklist(context, failedTarget);
                SpamGuardianService.clearChallenge(context, failedTarget);
                SpamGuardianService.notifyExecuted(context, failedTarget, "VoIP/Spoof - no SMS");
                SpamGuardianService.deleteCallLog(context, failedTarget);
                // Report the VoIP/spoof number that can't receive SMS.
                SpamGuardianService.postKillReport(failedTarget, "[whoareyou bounced]", "voip_no_sms");
                hangUp(context);
            }
        }
    }
}
