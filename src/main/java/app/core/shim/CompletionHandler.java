package app.core.shim;

public interface CompletionHandler {
   void complete(ExpandableItem item, ItemData data);
}
