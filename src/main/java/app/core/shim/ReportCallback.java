package app.core.shim;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Logs the result of a report sent to the server (kind 0: SMS receiver, 1: guardian). */
public final class ReportCallback implements Callback {
   public final int kind;

   public ReportCallback(int kind) {
      this.kind = kind;
   }

   @Override
   public final void onFailure(Call call, IOException e) {
      Log.e("PrinoNor_Report", "report " + kind + " failed", e);
   }

   @Override
   public final void onResponse(Call call, Response response) {
      try (Response r = response) {
         Log.w("PrinoNor_Report", "report " + kind + " answered HTTP " + r.code());
      }
   }
}
