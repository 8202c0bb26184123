package app.core.shim;

import android.view.View;

public final class StyleTable {
   /** The visibility attribute's values 0, 1, 2 as View constants. */
   public static final int[] valueMap = {View.VISIBLE, View.INVISIBLE, View.GONE};
}
