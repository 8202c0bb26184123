package app.core.shim;

import android.content.Context;

import com.prinonor.CallReceiver;
import com.prinonor.SpamGuardianService;

/** The follow-up after the challenge text: a caller still ringing gets the ring volume back. */
public final class SpamTask implements Runnable {
   public final String number;
   public final int kind;
   public final Context context;

   public SpamTask(String number, int kind, Context context) {
      this.number = number;
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final void run() {
      if (number.equals(SpamGuardianService.pendingSender)) CallReceiver.restoreVolume(context);
   }
}
