package app.core.shim;

import android.app.Application;

/** The steps posted around a relaunch: 1 records the token, 2 unregisters the callbacks. */
public final class PostAction implements Runnable {
   public final Object first;
   public final Object second;
   public final int type;

   public PostAction(Object first, Object second, int type) {
      this.first = first;
      this.second = second;
      this.type = type;
   }

   @Override
   public final void run() {
      if (type == 1) {
         ((ActivityLifecycleCallback)first).token = second;
      } else {
         ((Application)first).unregisterActivityLifecycleCallbacks((ActivityLifecycleCallback)second);
      }
   }
}
