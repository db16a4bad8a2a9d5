/*
 * Callbacks for a login request's start and for its end with status strings, user id and name.
 */
package app.async.listener;

public interface LoginCallback {
    void onStart();

    void onEnd(String status, String success, String message, String userId, String userName);
}
