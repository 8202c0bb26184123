// Stand-in for androidx.activity's obfuscated class `b` (a callback run by its method b()).
package androidx.activity;

public abstract class b {
    public abstract void b();
}
