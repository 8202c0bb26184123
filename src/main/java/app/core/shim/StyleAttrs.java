package app.core.shim;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class StyleAttrs {
   public int flags;
   public int mode;
   public float amount;
   public float offset;

   /**
    * Each field keeps its current value when its attribute is absent.
    */
   public final void readAttributes(final Context context, final AttributeSet set) {
      int[] attrs = StyleableAttrs.propertyAttrs;
      TypedArray array = context.obtainStyledAttributes(set, attrs);
      int indexCount = array.getIndexCount();

      for(int i = 0; i < indexCount; ++i) {
         int index = array.getIndex(i);
         if(index == 1) {
            this.amount = array.getFloat(index, this.amount);
         } else if(index == 0) {
            this.flags = array.getInt(index, this.flags);
            // The raw value is used as an index, so it must lie within valueMap's bounds.
            this.flags = StyleTable.valueMap[this.flags];
         } else if(index == 4) {
            this.mode = array.getInt(index, this.mode);
         } else if(index == 3) {
            this.offset = array.getFloat(index, this.offset);
         }
      }

      // The array must not be read after recycle.
      array.recycle();
   }
}
