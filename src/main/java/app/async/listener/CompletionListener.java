/*
 * A single callback with no data, called when some work completes.
 */
package app.async.listener;

public interface CompletionListener {
    void onComplete();
}
