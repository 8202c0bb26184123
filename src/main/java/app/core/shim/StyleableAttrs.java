package app.core.shim;

public final class StyleableAttrs {
   public static final int[] propertyAttrs = {android.R.attr.visibility, android.R.attr.alpha,
           android.R.attr.layout_width, android.R.attr.translationY, android.R.attr.rotation};
}
