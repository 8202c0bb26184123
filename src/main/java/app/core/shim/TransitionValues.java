package app.core.shim;

public final class TransitionValues {
   /** The visibility the view ends in. */
   public int state;
}
