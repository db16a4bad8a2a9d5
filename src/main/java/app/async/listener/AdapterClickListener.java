/*
 * Adapter callbacks: onItemClick gets a row's position, and onClick carries no data, as after a
 * playlist deletion.
 */
package app.async.listener;

public interface AdapterClickListener {
    void onItemClick(int position);

    void onClick();
}
