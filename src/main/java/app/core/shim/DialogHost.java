package app.core.shim;

import android.content.DialogInterface;

public final class DialogHost {
   public DialogInterface.OnDismissListener dismissListener;
   public DialogInterface dialog;
}
