package com.prinonor;

import static com.prinonor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.core.shim.BlockList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    public static MainActivity open() {
        TestSupport.setUpPhone();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The README's start: the manifest's launcher activity, drawn into target/main-screen.png. */
    @Test
    public void startsFromLauncherAskingPermissionsAndStartingGuardian() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends android.app.Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList("android.permission.RECEIVE_SMS", "android.permission.READ_CALL_LOG")));
        assertEquals(SpamGuardianService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void protectionSwitchWritesPreferenceAndStopsOrStartsGuardian() {
        MainActivity activity = open();
        shadowOf(app()).clearStartedServices();
        Switch protection = activity.findViewById(R.id.protection_switch);
        assertTrue(protection.isChecked());

        protection.setChecked(false);
        assertFalse(BlockList.prefs(app()).getBoolean("battery_protection_enabled", true));
        assertEquals(SpamGuardianService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        SpamGuardianService.ensureRunning(app());
        assertEquals(null, shadowOf(app()).getNextStartedService());

        protection.setChecked(true);
        assertTrue(BlockList.prefs(app()).getBoolean("battery_protection_enabled", false));
        assertEquals(SpamGuardianService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void addPrefixStoresDigitsAndRefusesAnEntryWithoutDigits() {
        MainActivity activity = open();
        EditText input = activity.findViewById(R.id.prefix_input);
        input.setText(" - ");
        activity.findViewById(R.id.add_prefix).performClick();
        assertEquals(app().getString(R.string.prefix_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(BlockList.prefs(app()).contains("blocked_prefixes"));

        input.setText("800-");
        activity.findViewById(R.id.add_prefix).performClick();
        assertEquals("Blocked prefixes: 800", ((TextView) activity.findViewById(R.id.prefix_list)).getText().toString());
        assertEquals("", input.getText().toString());
    }

    /** A prefix matches the number's digits whole or without the country code, only at the start. */
    @Test
    public void prefixRuleMatchesLeadingDigitsOnly() {
        TestSupport.setUpPhone();
        BlockList.prefs(app()).edit().putStringSet("blocked_prefixes", new HashSet<>(Arrays.asList("800"))).apply();
        assertTrue(MainActivity.isBlacklistedPrefix(app(), "+1 (800) 555-0100"));
        assertTrue(MainActivity.isBlacklistedPrefix(app(), "8005550100"));
        assertFalse(MainActivity.isBlacklistedPrefix(app(), "+1 555 800 0100"));
        assertFalse(MainActivity.isBlacklistedPrefix(app(), "SHORTCODE"));
    }

    @Test
    public void showsTodaysBlockedCountOnlyForToday() {
        TestSupport.setUpPhone();
        SpamGuardianService.recordBlockedToday(app(), "+15550001111");
        SpamGuardianService.recordBlockedToday(app(), "5550002222");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Blocked today: 2", ((TextView) activity.findViewById(R.id.blocked_today)).getText().toString());

        BlockList.prefs(app()).edit().putString("blocked_day", "2000-01-01").apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Blocked today: 0", ((TextView) activity.findViewById(R.id.blocked_today)).getText().toString());
    }

    @Test
    public void deepCleanPurgesBlacklistedThreadsOrSaysThereIsNothing() {
        MainActivity activity = open();
        shadowOf(app()).clearNextStartedActivities();
        activity.findViewById(R.id.deep_clean).performClick();
        assertEquals(app().getString(R.string.nothing_to_clean), ShadowToast.getTextOfLatestToast());
        assertEquals(null, TestSupport.nextStartedPackage());

        BlockList.addToBlacklist(app(), "+1 555 000 1111");
        BlockList.addToBlacklist(app(), "555-000-2222");
        activity.findViewById(R.id.deep_clean).performClick();
        assertEquals(new HashSet<>(Arrays.asList("5550001111", "5550002222")), new HashSet<>(SpamAccessibilityService.pendingNumbers));
        assertEquals(TestSupport.MESSAGES, TestSupport.nextStartedPackage());
        assertTrue(BlockList.loadQueuedTargets(app()).isEmpty());
    }
}
