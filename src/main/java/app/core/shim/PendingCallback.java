package app.core.shim;

/** A callback queued to run once. */
public abstract class PendingCallback {
   public abstract void run();

   public static void dispatch(PendingCallback callback) {
      callback.run();
   }
}
