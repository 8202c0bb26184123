package app.core.shim;

import android.content.Context;
import android.util.Log;

import com.prinonor.SmsReceiver;
import com.prinonor.SpamGuardianService;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Acts on the detection API's verdict, a JSON object {"spam": true|false, "category": "..."}: a spam
 * sender is blacklisted and its thread purged; when the message body is known the block is also
 * reported. A failed call or an answer that can't be read warns that detection is down.
 */
public final class DetectCallback implements Callback {
   public final Context context;
   public final String sender;
   public final String body;

   public DetectCallback(Context context, String sender) {
      this(context, sender, null);
   }

   public DetectCallback(Context context, String sender, String body) {
      this.context = context;
      this.sender = sender;
      this.body = body;
   }

   /** The verdict of an answer; throws IOException for an answer that is not one. */
   public static JSONObject verdict(Response response) throws IOException {
      try (Response r = response) {
         if (!r.isSuccessful()) throw new IOException("Detection API answered HTTP " + r.code());
         JSONObject verdict = new JSONObject(r.body().string());
         verdict.getBoolean("spam");
         return verdict;
      } catch (org.json.JSONException e) {
         throw new IOException("Detection API answer unreadable: " + e.getMessage());
      }
   }

   @Override
   public final void onFailure(Call call, IOException e) {
      SmsReceiver.warnDetectionDown(context, "Detection API unreachable: " + e.getMessage());
   }

   @Override
   public final void onResponse(Call call, Response response) {
      JSONObject verdict;
      try {
         verdict = verdict(response);
      } catch (IOException e) {
         SmsReceiver.warnDetectionDown(context, e.getMessage());
         return;
      }
      if (!verdict.optBoolean("spam")) {
         Log.w("PrinoNor_Detect", "Clean verdict for " + sender);
         return;
      }
      String category = verdict.optString("category", "spam");
      BlockList.addToBlacklist(context, sender);
      SpamGuardianService.blockSpamThread(context, sender, "AI: " + category);
      if (body != null) SmsReceiver.reportToServer(sender, body, category);
   }
}
