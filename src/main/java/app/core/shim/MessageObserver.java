package app.core.shim;

import android.database.ContentObserver;
import android.os.Handler;

import com.prinonor.SpamGuardianService;

/** Watches the SMS (kind 0) or MMS (kind 1) provider and starts one inbox pass at a time. */
public final class MessageObserver extends ContentObserver {
   public final SpamGuardianService service;
   public final Handler handler;
   public final int kind;

   public MessageObserver(SpamGuardianService service, Handler handler, int kind) {
      super(handler);
      this.service = service;
      this.handler = handler;
      this.kind = kind;
   }

   @Override
   public final void onChange(boolean selfChange) {
      // The pass lowers the flag when it starts, so a change during a pass queues the next one.
      if (service.active) return;
      service.active = true;
      handler.post(new BackgroundTask(4, service));
   }
}
