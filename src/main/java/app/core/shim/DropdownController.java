package app.core.shim;

import android.widget.AutoCompleteTextView;

/** The dropdown end icon of a text field. */
public abstract class DropdownController {
   public AutoCompleteTextView autoCompleteTextView;
   public boolean dropdownPopupDirty;

   public abstract void setEndIconChecked(boolean checked);
}
