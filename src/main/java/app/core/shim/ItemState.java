package app.core.shim;

public final class ItemState {
   public Object pending;
}
