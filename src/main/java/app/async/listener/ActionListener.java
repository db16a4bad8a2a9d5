/*
 * Callbacks for an action's start and for its end, which carries status, success and message
 * strings.
 */
package app.async.listener;

public interface ActionListener {
    void onStart();

    void onEnd(String status, String success, String message);
}
