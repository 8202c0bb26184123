package app.core.shim;

import android.view.ViewGroup;

/** What a posted action works on, and who hears of its end. */
public final class ActionPair {
   public Object subject;
   public Object handler;
   public Object payload;
   public ViewGroup container;
}
