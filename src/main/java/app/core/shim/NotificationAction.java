package app.core.shim;

import android.app.PendingIntent;

/** A notification button that carries out the alert's purge. */
public final class NotificationAction {
   public final CharSequence title = "Execute";
   public final PendingIntent intent;

   public NotificationAction(PendingIntent intent) {
      this.intent = intent;
   }
}
