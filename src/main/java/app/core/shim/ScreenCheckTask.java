package app.core.shim;

import android.content.Context;
import android.util.Log;

import com.prinonor.CallReceiver;
import com.prinonor.SmsReceiver;
import com.prinonor.SpamGuardianService;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asks the detection API about a ringing caller. A spam verdict blacklists the number, notifies,
 * removes its call-log entries and hangs up, unless the receiver already did so for a blacklisted
 * number.
 */
public final class ScreenCheckTask implements Runnable {
   public final CallReceiver receiver;
   public final String digits;
   public final Context context;
   public final String number;

   public ScreenCheckTask(CallReceiver receiver, String digits, Context context, String number) {
      this.receiver = receiver;
      this.digits = digits;
      this.context = context;
      this.number = number;
   }

   @Override
   public final void run() {
      try {
         JSONObject payload = new JSONObject();
         payload.put("sender", number);
         payload.put("message", "[incoming call]");
         Request request = new Request.Builder()
                 .url("https://api.service.example/api/detect.php")
                 .addHeader("X-PrinoNor-Token", "YOUR_API_TOKEN")
                 .post(RequestBody.create(payload.toString(), MediaType.parse("application/json")))
                 .build();
         JSONObject verdict = DetectCallback.verdict(SmsReceiver.httpClient.newCall(request).execute());
         if (!verdict.getBoolean("spam") || BlockList.isBlacklisted(context, digits)) return;
         BlockList.addToBlacklist(context, digits);
         SpamGuardianService.notifyExecuted(context, number, "Screened Call");
         SpamGuardianService.deleteCallLog(context, number);
         CallReceiver.hangUp(context);
      } catch (Exception e) {
         Log.e("PrinoNor_CallRec", "screen check failed for " + digits, e);
      }
   }
}
