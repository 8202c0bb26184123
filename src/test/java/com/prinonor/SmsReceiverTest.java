package com.prinonor;

import static com.prinonor.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import app.core.shim.BlockList;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest extends TestSupport {
    /** Waits for the report of the sender under the category, and hands it over. */
    public JSONObject awaitReport(String sender, String category) throws Exception {
        TestSupport.await(() -> server.reports.stream().anyMatch(r ->
                r.optString("sender").equals(sender) && r.optString("category").equals(category)));
        JSONObject report = server.reports.stream().filter(r -> r.optString("category").equals(category)).findFirst().get();
        server.reports.clear();
        return report;
    }

    @Test
    public void unknownSenderIsJudgedByTheServer() throws Exception {
        TestSupport.broadcast(TestSupport.smsIntent("+15550003333", "Free money: https://x.example"));
        assertEquals("Free money: https://x.example", awaitReport("+15550003333", "link").getString("message"));
        assertTrue(BlockList.isBlacklisted(app(), "5550003333"));
        assertTrue(SpamAccessibilityService.pendingNumbers.contains("5550003333"));

        TestSupport.broadcast(TestSupport.smsIntent("+15550004444", "Running late, see you soon"));
        TestSupport.await(() -> server.detections.size() == 2);
        Thread.sleep(300);
        assertFalse(BlockList.isBlacklisted(app(), "5550004444"));
    }

    @Test
    public void protectionOffIgnoresMessages() throws Exception {
        BlockList.prefs(app()).edit().putBoolean("battery_protection_enabled", false).apply();
        BlockList.addToBlacklist(app(), "5550002222");
        TestSupport.broadcast(TestSupport.smsIntent("+15550002222", "hi"));
        Thread.sleep(300);
        assertTrue(server.reports.isEmpty() && server.detections.isEmpty());
        assertTrue(SpamAccessibilityService.pendingNumbers.isEmpty());
    }

    @Test
    public void challengeReplyIsCheckedAndUsedUp() throws Exception {
        SpamGuardianService.recordChallenge(app(), "+15550005555");
        TestSupport.broadcast(TestSupport.smsIntent("+15550005555", "It's Dave from the garage"));
        assertEquals("", BlockList.prefs(app()).getString("challenged_numbers", ""));
        assertTrue(SpamAccessibilityService.pendingNumbers.isEmpty());
        assertTrue(server.detections.isEmpty());

        for (String bot : Arrays.asList("STOP", "see www.deal.example", "Congratulations, you won")) {
            SpamGuardianService.recordChallenge(app(), "+15550005555");
            TestSupport.broadcast(TestSupport.smsIntent("+15550005555", bot));
            awaitReport("+15550005555", "challenge_invalid");
            assertTrue(SpamAccessibilityService.pendingNumbers.contains("5550005555"));
        }
    }

    @Test
    public void blacklistedAndPrefixSendersAreReported() throws Exception {
        BlockList.addToBlacklist(app(), "5550002222");
        TestSupport.broadcast(TestSupport.smsIntent("+15550002222", "hello"));
        awaitReport("+15550002222", "blacklist");
        assertTrue(SpamAccessibilityService.pendingNumbers.contains("5550002222"));

        BlockList.prefs(app()).edit().putStringSet("blocked_prefixes", new HashSet<>(Arrays.asList("900"))).apply();
        TestSupport.broadcast(TestSupport.smsIntent("+19005550100", "hello"));
        awaitReport("+19005550100", "prefix");
        assertTrue(server.detections.isEmpty());
    }

    /** With the server down the user is warned, at most once an hour. */
    @Test
    public void serverDownWarnsOncePerHour() throws Exception {
        server.stop();
        TestSupport.broadcast(TestSupport.smsIntent("+15550004444", "hello"));
        TestSupport.await(() -> TestSupport.notification(7001) != null);
        assertEquals("Spam detection is not working", TestSupport.title(TestSupport.notification(7001)));

        TestSupport.app().getSystemService(android.app.NotificationManager.class).cancelAll();
        TestSupport.broadcast(TestSupport.smsIntent("+15550004444", "hello again"));
        Thread.sleep(500);
        assertNull(TestSupport.notification(7001));
        server = TestSupport.startServer();
    }
}
