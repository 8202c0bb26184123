package app.core.shim;

import java.util.Comparator;

public final class SortComparator implements Comparator {
   public final int mode;

   public SortComparator(final int mode) {
      this.mode = mode;
   }

   @Override
   public final int compare(final Object first, final Object second) {
      switch(this.mode) {
      case 0:
         byte[] left = (byte[])first;
         byte[] right = (byte[])second;
         // Equal-length arrays compare byte by byte as signed values. Otherwise the shorter array
         // sorts first, whatever its contents.
         if(left.length == right.length) {
            for(int i = 0; i < left.length; ++i) {
               byte leftByte = left[i];
               byte rightByte = right[i];
               if(leftByte != rightByte) {
                  return leftByte - rightByte;
               }
            }
         }

         return left.length - right.length;
      default:
         TimedEntry firstEntry = (TimedEntry)first;
         TimedEntry secondEntry = (TimedEntry)second;
         // Arguments are swapped, so newer timestamps sort first.
         return Long.compare(secondEntry.timestamp, firstEntry.timestamp);
      }
   }
}
