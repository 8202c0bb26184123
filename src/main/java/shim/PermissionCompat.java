package shim;

import android.content.Context;

public final class PermissionCompat {
   /** 0 (PERMISSION_GRANTED) when the app holds the permission. */
   public static int checkSelfPermission(Context context, String permission) {
      return context.checkSelfPermission(permission);
   }
}
