package app.core.shim;

public final class ActivityFlags {
   public static int flags;
}
