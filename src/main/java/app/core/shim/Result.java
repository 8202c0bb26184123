package app.core.shim;

public final class Result {
}
