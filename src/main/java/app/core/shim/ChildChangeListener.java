package app.core.shim;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Forwards hierarchy events to the layout's own listener held in r, if one is set.
 */
public final class ChildChangeListener implements ViewGroup.OnHierarchyChangeListener {
   public final CoordinatorLayout layout;

   public ChildChangeListener(final CoordinatorLayout layout) {
      this.layout = layout;
   }

   @Override
   public final void onChildViewAdded(final View parent, final View child) {
      ViewGroup.OnHierarchyChangeListener listener = this.layout.r;
      if(listener != null) {
         listener.onChildViewAdded(parent, child);
      }

   }

   @Override
   public final void onChildViewRemoved(final View parent, final View child) {
      CoordinatorLayout layout = this.layout;
      // On removal, p(2) runs before the forwarded callback.
      layout.p(2);
      ViewGroup.OnHierarchyChangeListener listener = layout.r;
      if(listener != null) {
         listener.onChildViewRemoved(parent, child);
      }

   }
}
