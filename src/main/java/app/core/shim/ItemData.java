package app.core.shim;

public class ItemData {
}
