package app.core.shim;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.util.Log;

/** Logs how the swipe on the row at height y ended; the next tick checks its effect. */
public final class SwipeResultCallback extends AccessibilityService.GestureResultCallback {
   public final int y;

   public SwipeResultCallback(int y) {
      this.y = y;
   }

   @Override
   public final void onCompleted(GestureDescription gesture) {
      Log.w("PrinoNor_Ghost", "Swipe at y=" + y + " completed.");
   }

   @Override
   public final void onCancelled(GestureDescription gesture) {
      Log.w("PrinoNor_Ghost", "Swipe at y=" + y + " cancelled.");
   }
}
