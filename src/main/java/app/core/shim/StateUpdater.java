package app.core.shim;

public interface StateUpdater {
   void update(boolean animate);
}
