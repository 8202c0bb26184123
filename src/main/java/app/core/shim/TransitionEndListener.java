package app.core.shim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

public final class TransitionEndListener extends AnimatorListenerAdapter {
   public final ViewGroup container;
   public final View view;
   public final boolean applyState;
   public final TransitionValues values;
   public final TransitionCallback callback;

   public TransitionEndListener(final ViewGroup container, final View view, final boolean applyState, final TransitionValues values, final TransitionCallback callback) {
      this.container = container;
      this.view = view;
      this.applyState = applyState;
      this.values = values;
      this.callback = callback;
   }

   @Override
   public final void onAnimationEnd(final Animator animator) {
      // The transition is ended first, then the state is applied, and the callback runs last.
      this.container.endViewTransition(this.view);
      if(this.applyState) {
         TransitionUtils.applyState(this.values.state, this.view);
      }

      this.callback.onComplete();
   }
}
