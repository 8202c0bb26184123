package app.core.shim;

public interface Provider {
}
