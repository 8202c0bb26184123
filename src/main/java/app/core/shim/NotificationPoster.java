package app.core.shim;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Posts the app's notifications; refuses with a SecurityException while posting is not allowed. */
public final class NotificationPoster {
   public final Context context;

   public NotificationPoster(Context context) {
      this.context = context;
   }

   public final void post(int id, Notification notification) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
              != PackageManager.PERMISSION_GRANTED) {
         throw new SecurityException("POST_NOTIFICATIONS not granted");
      }
      context.getSystemService(NotificationManager.class).notify(id, notification);
   }
}
