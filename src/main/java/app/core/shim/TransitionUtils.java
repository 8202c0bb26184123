package app.core.shim;

import android.view.View;

public final class TransitionUtils {
   public static void applyState(int visibility, View view) {
      view.setVisibility(visibility);
   }
}
