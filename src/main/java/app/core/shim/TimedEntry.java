package app.core.shim;

public class TimedEntry {
   public long timestamp;
}
