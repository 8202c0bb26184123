package app.core.shim;

public abstract class IntSource {
   public abstract int nextInt();
}
