package app.core.shim;

import android.view.View;

import java.util.ArrayList;

public final class ViewRunnable implements Runnable {
   public final int type;
   public final Object target;

   public ViewRunnable(final int type, final Object target) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void run() {
      int type = this.type;
      Object target = this.target;
      switch(type) {
      case 0: {
         ActionPair pair = (ActionPair)target;
         Object subject = pair.subject;
         ItemState state = ((ExpandableItem)subject).itemState;
         // The pending value is cleared before completing, so a repeated run finds nothing and
         // completes only once.
         if((state == null ? null : state.pending) != null) {
            ((ExpandableItem)subject).ensureState().pending = null;
            ((CompletionHandler)pair.handler).complete((ExpandableItem)pair.subject, (ItemData)pair.payload);
         }

         return;
      }
      case 1: {
         ActionPair pair = (ActionPair)target;
         // The view's transition ends before the callback runs.
         pair.container.endViewTransition((View)pair.subject);
         ((TransitionCallback)pair.handler).onComplete();
         return;
      }
      case 2: {
         DialogHost host = (DialogHost)target;
         host.dismissListener.onDismiss(host.dialog);
         return;
      }
      case 3:
         ((SearchController)target).executePending(true);
         return;
      default:
         // Sorts the list in place with ListSorter using mode 4.
         ListSorter.apply((ArrayList)target, 4);
      }
   }
}
