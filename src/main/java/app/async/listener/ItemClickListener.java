/*
 * Reports a clicked position together with a type string.
 */
package app.async.listener;

public interface ItemClickListener {
    void onItemClick(int position, String type);
}
