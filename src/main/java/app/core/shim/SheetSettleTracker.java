package app.core.shim;

/** Settles a side sheet towards its target state, one posted step at a time. */
public abstract class SheetSettleTracker {
   public boolean posted;
   public Object behavior;
   public int targetState;

   public abstract void settleTo(int state);
}
