/*
 * Callbacks for a rate request's start and for its end with status strings and an int rate.
 */
package app.async.listener;

public interface RateCallback {
    void onStart();

    void onEnd(String status, String success, String message, int rate);
}
