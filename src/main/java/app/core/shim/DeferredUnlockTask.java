package app.core.shim;

import android.content.Context;

import com.prinonor.SpamGuardianService;

/** Replays the purges queued while the device was locked. */
public final class DeferredUnlockTask implements Runnable {
   public final Context context;
   public final int kind;

   public DeferredUnlockTask(Context context, int kind) {
      this.context = context;
      this.kind = kind;
   }

   @Override
   public final void run() {
      SpamGuardianService.flushPendingPurges(context);
   }
}
