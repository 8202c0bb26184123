package app.core.shim;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a notification's parts and builds it on the app's "spam_execution_channel". The icon,
 * defaults and flags set on {@link #notification} carry into the result.
 */
public final class NotificationBuilder {
   public static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

   public final Context context;
   public final Notification notification = new Notification();
   public final List<NotificationAction> actions = new ArrayList<>();
   public CharSequence title;
   public CharSequence text;
   public PendingIntent contentIntent;
   public int priority;
   public BigTextStyle style;

   public NotificationBuilder(Context context) {
      this.context = context;
   }

   /** Keeps text within the length the platform stores. */
   public static CharSequence limitText(CharSequence text) {
      if (text == null || text.length() <= MAX_CHARSEQUENCE_LENGTH) return text;
      return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
   }

   public final void setStyle(BigTextStyle style) {
      this.style = style;
   }

   public final void addFlag(int flag) {
      notification.flags |= flag;
   }

   public final Notification build() {
      Notification.Builder builder = new Notification.Builder(context, "spam_execution_channel")
              .setSmallIcon(notification.icon)
              .setContentTitle(title)
              .setContentText(text)
              .setContentIntent(contentIntent)
              .setPriority(priority);
      if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
      for (NotificationAction action : actions) {
         builder.addAction(new Notification.Action.Builder(null, action.title, action.intent).build());
      }
      Notification built = builder.build();
      built.defaults = notification.defaults;
      built.flags |= notification.flags;
      return built;
   }
}
