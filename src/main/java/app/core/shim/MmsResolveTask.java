package app.core.shim;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinonor.MainActivity;
import com.prinonor.MmsReceiver;
import com.prinonor.SpamGuardianService;

/**
 * Reads an incoming MMS from the provider and screens its sender. While the message is not yet
 * readable it tries again later, as long as tries are left.
 */
public final class MmsResolveTask implements Runnable {
   public final MmsReceiver receiver;
   public final Context context;
   public final Uri uri;
   public final int tries;

   public MmsResolveTask(MmsReceiver receiver, Context context, Uri uri, int tries) {
      this.receiver = receiver;
      this.context = context;
      this.uri = uri;
      this.tries = tries;
   }

   @Override
   public final void run() {
      String sender = null;
      long id = -1;
      try {
         id = Long.parseLong(uri.getLastPathSegment());
         sender = MainActivity.getMmsSenderAddress(context, id);
      } catch (Exception e) {
         Log.e("PrinoNor_MmsRec", "could not read MMS " + uri, e);
      }
      if (sender == null || sender.isEmpty()) {
         if (tries > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new MmsResolveTask(receiver, context, uri, tries - 1), 2500);
         } else {
            Log.w("PrinoNor_MmsRec", "Giving up on MMS " + uri);
         }
         return;
      }
      if (MainActivity.isContact(context, sender)) return;
      if (BlockList.isBlacklisted(context, sender)) {
         SpamGuardianService.blockSpamThread(context, sender, "Known Spam MMS");
         return;
      }
      SpamGuardianService.classifyMms(context, sender, MainActivity.getMmsTextBody(context, id));
   }
}
