package app.core.shim;

public interface SearchController {
   void executePending(boolean now);
}
