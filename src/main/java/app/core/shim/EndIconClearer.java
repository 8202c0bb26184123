package app.core.shim;

import com.google.android.material.internal.CheckableImageButton;

public final class EndIconClearer extends EndIconDelegate {
   public final int mode;

   public EndIconClearer(final EndIconHost host, final int mode) {
      super(host);
      this.mode = mode;
   }

   @Override
   public final void detach() {
      // Only mode 0 does anything: it clears both the stored and the view's long-click listener.
      // Other modes do nothing.
      switch(this.mode) {
      case 0:
         EndIconHost host = this.host;
         host.longClickListener = null;
         CheckableImageButton iconView = host.endIconView;
         iconView.setOnLongClickListener(null);
         BlockList.updateLongClickable(iconView, null);
         return;
      default:
      }
   }
}
