package shim;

import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;

/** Activity options for starting Messages from the background, which API 29 on restricts. */
public final class LaunchOptions {
   public final ActivityOptions options;

   public LaunchOptions(ActivityOptions options) {
      this.options = options;
   }

   public static LaunchOptions from(ActivityOptions options) {
      return new LaunchOptions(options);
   }

   public final Bundle toBundle() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
         options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
      }
      return options.toBundle();
   }
}
