package app.core.shim;

public interface TransitionCallback {
   void onComplete();
}
