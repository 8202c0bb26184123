package app.core.shim;

import android.view.View;

import com.google.android.material.internal.CheckableImageButton;

/** A text field's end icon and the delegate that drives it. */
public abstract class EndIconHost {
   public View.OnLongClickListener longClickListener;
   public CheckableImageButton endIconView;

   public abstract EndIconDelegate endIconDelegate();
}
