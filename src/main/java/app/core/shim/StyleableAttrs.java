package app.core.shim;

public final class StyleableAttrs {
   /** Ascending ids, as obtainStyledAttributes needs; index 2 is read by no one. */
   public static final int[] propertyAttrs = {android.R.attr.visibility, android.R.attr.alpha,
           android.R.attr.translationX, android.R.attr.translationY, android.R.attr.transitionVisibilityMode};
}
