package com.prinonor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import app.core.shim.BlockList;

/**
 * The main screen: protection switch, blocked prefixes, today's count and Deep Clean. Its statics
 * are shared by the receivers and services.
 */
public class MainActivity extends Activity {

    /** The runtime permissions that the receivers and services use. */
    public static final String[] PERMISSIONS = {
            "android.permission.RECEIVE_SMS", "android.permission.READ_SMS", "android.permission.SEND_SMS",
            "android.permission.RECEIVE_MMS", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
            "android.permission.READ_CONTACTS", "android.permission.ANSWER_PHONE_CALLS",
            "android.permission.POST_NOTIFICATIONS"};

    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("PrinoNorPrefs", MODE_PRIVATE);

        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
        SpamGuardianService.ensureRunning(this);

        Switch protection = findViewById(R.id.protection_switch);
        protection.setChecked(prefs.getBoolean("battery_protection_enabled", true));
        protection.setOnCheckedChangeListener((button, on) -> {
            prefs.edit().putBoolean("battery_protection_enabled", on).apply();
            if (on) {
                SpamGuardianService.ensureRunning(this);
            } else {
                stopService(new Intent(this, SpamGuardianService.class));
            }
        });
        findViewById(R.id.add_prefix).setOnClickListener(v -> addPrefix());
        findViewById(R.id.deep_clean).setOnClickListener(v -> deepClean());
    }

    @Override
    public void onResume() {
        super.onResume();
        showState();
    }

    public final void showState() {
        boolean today = SpamGuardianService.todayKey().equals(prefs.getString("blocked_day", ""));
        ((TextView) findViewById(R.id.blocked_today)).setText(
                getString(R.string.blocked_today, today ? prefs.getInt("blocked_today", 0) : 0));
        Set<String> prefixes = new TreeSet<>(prefs.getStringSet("blocked_prefixes", new HashSet<>()));
        ((TextView) findViewById(R.id.prefix_list)).setText(prefixes.isEmpty()
                ? getString(R.string.no_prefixes)
                : getString(R.string.blocked_prefixes, String.join(", ", prefixes)));
    }

    /** Stores the digits of the field as a blocked prefix; an entry without digits is refused. */
    public final void addPrefix() {
        EditText input = findViewById(R.id.prefix_input);
        String prefix = extractDigits(input.getText().toString());
        if (prefix.isEmpty()) {
            Toast.makeText(this, R.string.prefix_refused, Toast.LENGTH_SHORT).show();
            return;
        }
        Set<String> prefixes = new LinkedHashSet<>(prefs.getStringSet("blocked_prefixes", new HashSet<>()));
        prefixes.add(prefix);
        prefs.edit().putStringSet("blocked_prefixes", prefixes).apply();
        input.setText("");
        showState();
    }

    /** Purges the threads of every blacklisted number through the unlock queue's replay. */
    public final void deepClean() {
        Set<String> numbers = BlockList.blacklist(this);
        if (numbers.isEmpty()) {
            Toast.makeText(this, R.string.nothing_to_clean, Toast.LENGTH_SHORT).show();
            return;
        }
        synchronized (BlockList.class) {
            ArrayList<String> targets = BlockList.loadQueuedTargets(this);
            targets.addAll(numbers);
            BlockList.saveQueuedTargets(this, targets);
        }
        Toast.makeText(this, getString(R.string.cleaning, numbers.size()), Toast.LENGTH_SHORT).show();
        SpamGuardianService.flushPendingPurges(this);
    }

    public static String extractDigits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /** True when the number's digits, whole or as their last ten, start with a blocked prefix. */
    public static boolean isBlacklistedPrefix(Context context, String number) {
        String digits = extractDigits(number);
        if (digits.isEmpty()) return false;
        String lastTen = digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
        for (String prefix : context.getSharedPreferences("PrinoNorPrefs", MODE_PRIVATE)
                .getStringSet("blocked_prefixes", new HashSet<>())) {
            if (digits.startsWith(prefix) || lastTen.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Looks the number up by the contacts' phone lookup, then by the last ten digits of each phone. */
    public static boolean isContact(Context context, String incomingNumber) {
        boolean isContact = false;
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(incomingNumber));
            Cursor cursor = context.getContentResolver().query(lookupUri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                isContact = cursor.getCount() > 0;
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        if (!isContact) {
            try {
                String incDigits = incomingNumber.replaceAll("[^0-9]", "");
                if (incDigits.length() > 10) incDigits = incDigits.substring(incDigits.length() - 10);
                if (incDigits.length() >= 7) {
                    Cursor people = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                    if (people != null) {
                        while (people.moveToNext()) {
                            String contactPhone = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (contactPhone == null) continue;
                            String cDigits = contactPhone.replaceAll("[^0-9]", "");
                            if (cDigits.length() > 10) cDigits = cDigits.substring(cDigits.length() - 10);
                            if (cDigits.equals(incDigits)) {
                                isContact = true;
                                break;
                            }
                        }
                        people.close();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return isContact;
    }

    /** The sender (address type 137, "from") of an MMS, or null while the message can't be read. */
    public static String getMmsSenderAddress(Context context, long id) {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"),
                new String[]{"address"}, "type=?", new String[]{"137"}, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    /** The text parts of an MMS joined, or "" for an MMS with media only. */
    public static String getMmsTextBody(Context context, long id) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/part"),
                new String[]{"text"}, "mid=? AND ct=?", new String[]{String.valueOf(id), "text/plain"}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) == null) continue;
                if (text.length() > 0) text.append('\n');
                text.append(cursor.getString(0));
            }
        }
        return text.toString();
    }
}
