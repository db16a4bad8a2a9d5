/*
 * Callbacks for an update check: start, and end with a status, app version and release note.
 */
package app.async.listener;

public interface UpdateCheckListener {
    void onStart();

    void onEnd(String status, String appVersion, String releaseNote);
}
