package app.core.shim;

public class ExpandableItem {
   public ItemState itemState;

   public ItemState ensureState() {
      if (itemState == null) itemState = new ItemState();
      return itemState;
   }
}
