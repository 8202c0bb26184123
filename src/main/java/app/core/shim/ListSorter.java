package app.core.shim;

import java.util.ArrayList;
import java.util.Collections;

public final class ListSorter {
   /** Sorts the list in place by the comparator of that mode. */
   public static void apply(ArrayList list, int mode) {
      Collections.sort(list, new SortComparator(mode));
   }
}
