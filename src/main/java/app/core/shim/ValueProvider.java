package app.core.shim;

/**
 * Provider that also hands back a value.
 */
public interface ValueProvider extends Provider {

    Object getValue();
}
