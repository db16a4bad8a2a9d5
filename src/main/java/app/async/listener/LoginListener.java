/*
 * Callbacks for a login's start and its result: status strings, user id, name, email and auth id.
 */
package app.async.listener;

public interface LoginListener {
    void onStart();

    void onResult(String status, String success, String message, String userId, String userName,
                  String email, String authId);
}
