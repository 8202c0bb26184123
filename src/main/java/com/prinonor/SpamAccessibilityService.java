package com.prinonor;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.core.shim.BackgroundTask;
import app.core.shim.BlockList;

/**
 * Handles row lookup in the Google Messages conversation list and re-queues numbers blocked today
 * whose threads still appear. Instance fields are changed both from handler tasks on the main
 * looper and from event callbacks.
 */
public class SpamAccessibilityService extends AccessibilityService {

    private static final String TAG = "PrinoNor_Ghost";

    // Numbers waiting to be blocked, shared across the app.
    public static volatile ArrayDeque<String> pendingNumbers = new ArrayDeque<>();
    public static volatile boolean queued = false;
    public static volatile long queuedAtMillis = 0L; // when the pending queue was last filled

    public int phase = 0;
    public String targetNumber = null;

    public int stage = 0;
    public int checkTicks = 0;
    public int retryCount = 0;
    public int pipTicks = 0;
    public int tickCount = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());

    // Throttle state for the blocked-thread re-scan: at most one pass per RESCAN_INTERVAL_MS.
    private static final long RESCAN_INTERVAL_MS = 5L * 60L * 1000L; // 5 minutes
    public long lastRescanMillis = 0L;

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        scheduleDelayed(3000);
    }

    @Override
    public void onInterrupt() {
        Log.e(TAG, "Accessibility interrupted");
    }

    public final void scheduleDelayed(long delayMillis) {
        // Every callback and message on this handler is cleared first, so at most one delayed task
        // is pending. A second call replaces the earlier one rather than adding to it.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new BackgroundTask(9, this), delayMillis);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;

        try {
            // Only window-state changes start a pass, so content updates inside the same window
            // never do.
            if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;

            CharSequence eventPackage = event.getPackageName();
            if (eventPackage == null || !"com.google.android.apps.messaging".equals(eventPackage.toString())) return;

            // Skip while a block queue is active or the guardian service is busy.
            if (queued || SpamGuardianService.isBusy(this)) return;

            long nowMillis = System.currentTimeMillis();
            if (nowMillis - lastRescanMillis < RESCAN_INTERVAL_MS) return;

            SharedPreferences prefs = getSharedPreferences("PrinoNorPrefs", MODE_PRIVATE);

            // Gather today's blocked numbers to re-check.
            Set<String> toRescan = new LinkedHashSet<>();
            String today = SpamGuardianService.todayKey();
            // The stored set is used only when its day key matches today's. A set from an earlier
            // day is ignored but not cleared.
            if (today.equals(prefs.getString("blocked_day", ""))) {
                Set<String> todays = prefs.getStringSet("blocked_today_numbers", null);
                if (todays != null) toRescan.addAll(todays);
            }
            // These early returns happen before the throttle stamp is set, so an empty set or a
            // missing root lets the next event try again at once.
            if (toRescan.isEmpty()) return;

            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root == null) return; // conservative: skip if we cannot see the conversation list

            ArrayList<String> stillPresent = new ArrayList<>();
            for (String number : toRescan) {
                // findRowForNumber operates on this.targetNumber, so scope it briefly.
                String savedTarget = targetNumber;
                try {
                    targetNumber = number;
                    // Passing true suppresses the diagnostic log for each miss. An ambiguous match
                    // returns null, so that number is treated as gone.
                    AccessibilityNodeInfo rowNode = findRowForNumber(root, true);
                    if (rowNode != null) stillPresent.add(number);
                } finally {
                    // Restoring in finally keeps an in-flight target intact even if the lookup
                    // throws.
                    targetNumber = savedTarget;
                }
            }

            lastRescanMillis = nowMillis; // mark the pass done regardless of outcome

            if (stillPresent.isEmpty()) {
                Log.w(TAG, "Re-scan: all " + toRescan.size() + " blocked thread(s) gone.");
                return;
            }

            Log.w(TAG, "Re-scan: " + stillPresent.size() + " blocked thread(s) still present - re-queueing.");
            for (String number : stillPresent) {
                BlockList.queueForUnlock(this, number);
            }
            // The queue is read back after adding, so the deque gets every pending number, not
            // only the ones found again.
            java.util.ArrayList<String> pending = BlockList.takeQueued(this);
            if (!pending.isEmpty()) {
                // This sets queued to true, so later events skip re-scans until resetState runs.
                setPendingNumbers(pending);
                SpamNotificationListener.dismissMessagingNotifications();
            }
        } catch (Throwable re_scan_err) {
            Log.e(TAG, "re-scan failed", re_scan_err);
        }
    }

    /**
     * The deque is swapped for a new instance instead of being changed in place. Null and empty
     * entries are dropped. queued becomes true even when nothing is left.
     */
    public static void setPendingNumbers(List<String> nums) {
        ArrayDeque<String> queued_nums = new ArrayDeque<>();
        for (String n : nums) if (n != null && !n.isEmpty()) queued_nums.add(n);
        pendingNumbers = queued_nums;
        queued = true;
        queuedAtMillis = System.currentTimeMillis(); // new scan session starts fresh
    }

    /**
     * Clears the queue and the per-target counters. stage, checkTicks, retryCount and pipTicks
     * keep their values. A null title shows no toast.
     */
    public final void resetState(String finishedTitle) {
        pendingNumbers.clear();
        queued = false;
        phase = 0;
        targetNumber = null;
        tickCount = 0;
        if (finishedTitle != null) {
            Toast.makeText(this, finishedTitle, Toast.LENGTH_LONG).show();
        }
        // Flush any alert deferred while this scan session was running.
        try {
            SpamGuardianService.postDeferredBlockAlerts(this);
        } catch (Throwable deferred_flush_error) {
            Log.e(TAG, "could not flush deferred alerts", deferred_flush_error);
        }
        scheduleDelayed(3000);
    }

    public final int getScreenWidth() {
        try {
            return getResources().getDisplayMetrics().widthPixels;
        } catch (Exception ex) {
            // Used when the display metrics cannot be read.
            return 1080;
        }
    }

    // Depth- and size-capped collection of short visible texts that contain a digit (for diagnostics).
    public static void collectVisibleText(AccessibilityNodeInfo node, ArrayList<String> out, int depth) {
        // The size check comes before the add, so up to 41 entries can be collected.
        if (node == null || depth > 14 || out.size() > 40) return;
        CharSequence rowText = node.getText();
        if (rowText != null) {
            String txt = rowText.toString().trim().replace("\n", " ");
            boolean hasDigit = false;
            for (int i = 0; i < txt.length(); i++) {
                if (Character.isDigit(txt.charAt(i))) { hasDigit = true; break; }
            }
            if (hasDigit && txt.length() <= 60) out.add(txt);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectVisibleText(node.getChild(i), out, depth + 1);
        }
    }

    // Collect every node whose text matches the target, replaced by its nearest clickable ancestor
    // so the whole row is clicked.
    public static void findMatchingRows(AccessibilityNodeInfo node, String digits, ArrayList<AccessibilityNodeInfo> out) {
        if (node == null) return;
        // Match on text or content description.
        boolean hit = matchesNumber(node.getText(), digits)
                || matchesNumber(node.getContentDescription(), digits);
        // After a hit the subtree is not searched further, so matching nodes below it are not
        // added separately.
        if (hit) {
            AccessibilityNodeInfo clickableRow = node;
            int hops = 0;
            // Walk up a bounded number of levels to the nearest clickable ancestor.
            if (!node.isClickable()) {
                // At most 13 parent steps are taken.
                while (clickableRow != null && !clickableRow.isClickable()) {
                    clickableRow = clickableRow.getParent();
                    if (++hops > 12) break;
                }
                if (clickableRow == null) {
                    Log.w(TAG, "No clickable ancestor within " + hops + " hop(s) for text='" + node.getText() + "'");
                }
            }
            // Fallback: use the matched node itself if no ancestor was found.
            if (clickableRow == null) {
                Log.w(TAG, "No clickable ancestor for " + digits + "; using matched node bounds.");
                clickableRow = node;
            }
            // Two matching texts in one row resolve to the same ancestor and are added only once.
            if (!out.contains(clickableRow)) out.add(clickableRow);
            return;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            findMatchingRows(node.getChild(i), digits, out);
        }
    }

    // Finds the first scrollable node belonging to Google Messages (the conversation list).
    public static AccessibilityNodeInfo findConversationList(AccessibilityNodeInfo node) {
        if (node == null) return null;
        boolean samePkg = "com.google.android.apps.messaging"
                .equals(String.valueOf(node.getPackageName()));
        // The search is depth-first, so the first scrollable Messages node in child order wins.
        if (samePkg && node.isScrollable()) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findConversationList(node.getChild(i));
            if (found != null) return found;
        }
        return null;
    }

    // Scroll the conversation list, alternating direction by the given counter.
    public static boolean scrollConversation(AccessibilityNodeInfo root, int n) {
        AccessibilityNodeInfo container = findConversationList(root);
        if (container == null) {
            Log.w(TAG, "No scrollable conversation list found.");
            return false;
        }
        // Odd counters scroll backward, even ones forward.
        boolean backward = (n % 2 == 1);
        boolean ok = container.performAction(backward
                ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        Log.w(TAG, "Scroll " + (backward ? "backward" : "forward") + " -> " + ok);
        return ok;
    }

    public final void restartScan() {
        handler.removeCallbacksAndMessages(null);
        phase = 0;
        // Uses a shorter delay than the 3 s used after connect and after reset.
        scheduleDelayed(800);
    }

    // Strict number matching: never substring and never endsWith.
    public static boolean matchesNumber(CharSequence cs, String digits) {
        if (cs == null) return false;
        String txt = cs.toString().trim();
        if (txt.isEmpty()) return false;
        String textDigits = normalizeNumber(txt);
        if (textDigits.isEmpty()) return false;
        // Both sides are normalized. For example, "+1 (555) 123-4567" gives 5551234567 and equals
        // that target.
        if (textDigits.equals(digits)) return true;
    
        // Otherwise the text without spaces and punctuation must equal the target,
        // optionally preceded by a 1.
        String stripped = txt.replaceAll("[\\s\\-\\(\\)\\+\\.]", "");
        return stripped.equals(digits) || stripped.equals("1" + digits);
    }
    
    public static String normalizeNumber(String number) {
        if (number == null) return "";
    
        StringBuilder digits = new StringBuilder();
        for (char ch : number.toCharArray()) {
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
    
        String normalized = digits.toString();
        if (normalized.isEmpty()) return "";
    
        // Short codes / incomplete strings: leave as-is so they can only match exactly.
        if (normalized.length() <= 6) return normalized;
    
        // Longer numbers keep only their last 10 digits.
        if (normalized.length() > 10) {
            // For example, 441234567890 (12 digits) becomes 1234567890. Numbers of 7 to 10 digits
            // are returned whole.
            return normalized.substring(normalized.length() - 10);
        }
    
        return normalized;
    }

    // Resolve the row for targetNumber. On ambiguous matches only a clear winner is returned.
    public final AccessibilityNodeInfo findRowForNumber(AccessibilityNodeInfo root, boolean silent) {
        String digits = normalizeNumber(targetNumber);
        // A null target or one without digits never matches.
        if (digits.isEmpty()) return null;
        ArrayList<AccessibilityNodeInfo> matches = new ArrayList<>();
        findMatchingRows(root, digits, matches);
        if (matches.isEmpty()) {
            if (!silent) {
                StringBuilder rows = new StringBuilder("Row for " + digits + " is not on screen. Visible: ");
                ArrayList<String> texts = new ArrayList<>();
                collectVisibleText(root, texts, 0);
                StringBuilder seen = new StringBuilder();
                for (String s : texts) {
                    if (seen.length() > 0) seen.append(" | ");
                    seen.append(s);
                    if (seen.length() > 600) { seen.append(" ..."); break; }
                }
                Log.w(TAG, rows.append(seen.length() == 0 ? "(none)" : seen.toString()).toString());
            }
            return null;
        }
        // A single match is returned without any bounds check.
        if (matches.size() == 1) return matches.get(0);
    
        // Ambiguous: several rows' text matched. Score each and only return a clear winner.
        // Wide, tall nodes below the header score higher; narrow ones score lower.
        AccessibilityNodeInfo best = null;
        // The first node always sets the best score. The highest possible score is 8: width of at
        // least 60% of the screen (+4), height of at least 56 dp (+2) and top below 120 dp (+2). A
        // width under 50% costs 4. The fallback pixel values equal those sizes at density 3.
        int bestScore = Integer.MIN_VALUE;
        boolean tie = false;
        for (AccessibilityNodeInfo node : matches) {
            Rect bounds = new Rect();
            int score = 0;
            try {
                node.getBoundsInScreen(bounds);
                int screenWidth = getScreenWidth();
                if (bounds.width() > 0 && bounds.width() >= screenWidth * 0.60f) score += 4;
                if (bounds.height() > 0) {
                    int rowPx;
                    try {
                        rowPx = Math.round(56 * getResources().getDisplayMetrics().density);
                    } catch (Exception dpEx) { rowPx = 168; }
                    if (bounds.height() >= rowPx) score += 2;
                }
                int topNavPx;
                try {
                    topNavPx = Math.round(120 * getResources().getDisplayMetrics().density);
                } catch (Exception dpEx) { topNavPx = 360; }
                if (bounds.top > topNavPx) score += 2; // rows live below header/nav
                if (bounds.width() > 0 && bounds.width() < screenWidth * 0.50f) score -= 4;
            } catch (Exception ex) {
                // Cannot measure bounds -> treat as low confidence.
            }
            if (score > bestScore) {
                bestScore = score;
                best = node;
                tie = false;
            } else if (score == bestScore) {
                tie = true;
            }
        }
        // A tie counts only at the final best score, because a higher score clears it. If every
        // node fails measurement, all score 0 and the method returns null.
        if (tie) {
            Log.w(TAG, "Ambiguous match for " + digits + " among " + matches.size()
                    + " rows - refusing to act blind.");
            return null;
        }
        return best;
    }
}
