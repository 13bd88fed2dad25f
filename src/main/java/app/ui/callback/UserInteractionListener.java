/*
 * Single callback with no arguments, named for user interaction events.
 */
package app.ui.callback;

public interface UserInteractionListener {
    void onUserInteraction();

}
