package app.core.shim;

public interface DragHelper {
   /** True while a settle animation has further to go. */
   boolean continueSettling();
}
