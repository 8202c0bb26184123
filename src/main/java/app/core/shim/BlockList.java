package app.core.shim;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.prinonor.SpamAccessibilityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The blacklist and the queue of numbers whose threads wait for the next unlock, both kept in the
 * app's preferences. Numbers are stored normalized. Queue callers hold the BlockList class lock.
 */
public final class BlockList {

   public static SharedPreferences prefs(Context context) {
      return context.getSharedPreferences("PrinoNorPrefs", Context.MODE_PRIVATE);
   }

   public static Set<String> blacklist(Context context) {
      return new LinkedHashSet<>(prefs(context).getStringSet("blacklist", new HashSet<>()));
   }

   public static boolean isBlacklisted(Context context, String number) {
      String key = SpamAccessibilityService.normalizeNumber(number);
      return !key.isEmpty() && blacklist(context).contains(key);
   }

   public static synchronized void addToBlacklist(Context context, String number) {
      String key = SpamAccessibilityService.normalizeNumber(number);
      if (key.isEmpty()) return;
      Set<String> numbers = blacklist(context);
      numbers.add(key);
      prefs(context).edit().putStringSet("blacklist", numbers).apply();
   }

   /** Every number whose thread was blocked is remembered, so its next message is known spam. */
   public static void recordIncoming(Context context, String number) {
      addToBlacklist(context, number);
   }

   public static synchronized ArrayList<String> loadQueuedTargets(Context context) {
      String stored = prefs(context).getString("unlock_queue", "");
      ArrayList<String> numbers = new ArrayList<>();
      for (String number : stored.split("\n")) if (!number.isEmpty()) numbers.add(number);
      return numbers;
   }

   public static synchronized void saveQueuedTargets(Context context, Collection<String> numbers) {
      prefs(context).edit().putString("unlock_queue", String.join("\n", new LinkedHashSet<>(numbers))).apply();
   }

   public static synchronized void queueForUnlock(Context context, String number) {
      String key = SpamAccessibilityService.normalizeNumber(number);
      if (key.isEmpty()) return;
      ArrayList<String> numbers = loadQueuedTargets(context);
      numbers.add(key);
      saveQueuedTargets(context, numbers);
   }

   /** Empties the queue and hands back what it held. */
   public static synchronized ArrayList<String> takeQueued(Context context) {
      ArrayList<String> numbers = loadQueuedTargets(context);
      saveQueuedTargets(context, Arrays.asList());
      return numbers;
   }

   public static void updateLongClickable(View view, View.OnLongClickListener listener) {
      view.setLongClickable(listener != null);
   }
}
