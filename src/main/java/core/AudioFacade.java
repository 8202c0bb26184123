package core;

import android.telecom.TelecomManager;

public final class AudioFacade {
   /** Ends the ringing or ongoing call; needs ANSWER_PHONE_CALLS. */
   @SuppressWarnings("deprecation")
   public static boolean endCall(TelecomManager telecom) {
      return telecom.endCall();
   }
}
