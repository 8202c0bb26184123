package app.core.shim;

import com.prinonor.SpamGuardianService;

/** The guardian's periodic work: the accessibility watchdog, repeated every fifteen minutes. */
public final class PurgeTask implements Runnable {
   public static final long INTERVAL_MS = 15 * 60 * 1000L;

   public final int type;
   public final SpamGuardianService service;

   public PurgeTask(int type, SpamGuardianService service) {
      this.type = type;
      this.service = service;
   }

   @Override
   public final void run() {
      SpamGuardianService.checkAccessibilityWatchdog(service);
      service.mainHandler.postDelayed(this, INTERVAL_MS);
   }
}
