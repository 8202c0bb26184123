package app.core.shim;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Watches the one activity being recreated; remembers the token it started with. */
public final class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
   public Object activity;
   public Object token;

   public ActivityLifecycleCallback(Activity activity) {
      this.activity = activity;
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle state) {
   }

   @Override
   public void onActivityStarted(Activity activity) {
   }

   @Override
   public void onActivityResumed(Activity activity) {
   }

   @Override
   public void onActivityPaused(Activity activity) {
   }

   @Override
   public void onActivityStopped(Activity activity) {
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle state) {
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
      // The old instance is gone: forget it.
      if (this.activity == activity) this.activity = null;
   }
}
