package app.core.shim;

/** Behaviour of an end icon mode; each hook does nothing unless the mode needs it. */
public class EndIconDelegate {
   public final EndIconHost host;

   public EndIconDelegate(EndIconHost host) {
      this.host = host;
   }

   public void detach() {
   }

   public void afterEditTextChanged() {
   }

   public void beforeEditTextChanged() {
   }
}
