package app.core.shim;

import android.text.Editable;

public final class EditTextWatcher extends SimpleTextWatcher {
   public final EndIconHost host;

   public EditTextWatcher(final EndIconHost host) {
      this.host = host;
   }

   /**
    * The delegate is looked up on every edit, so a replaced delegate takes effect at once.
    */
   @Override
   public final void afterTextChanged(final Editable editable) {
      this.host.endIconDelegate().afterEditTextChanged();
   }

   @Override
   public final void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
      this.host.endIconDelegate().beforeEditTextChanged();
   }
}
