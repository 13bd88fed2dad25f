package app.ui.callback;

/**
 * Marker interface with no methods; implementing it adds no behavior.
 */
public interface ViewCallbackMarker {
}
