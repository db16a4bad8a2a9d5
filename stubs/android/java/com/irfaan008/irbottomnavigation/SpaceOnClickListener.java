// Stand-in for the bottom bar library com.irfaan008.irbottomnavigation (not served); this is not
// the real library, only the members the app calls, written from its callers.
package com.irfaan008.irbottomnavigation;

/**
 * Clicks on the bottom bar: a tap on an item that is not the current one, on the centre button,
 * or on the current item again.
 */
public interface SpaceOnClickListener {
    void onItemClick(int index, String name);

    void onCentreButtonClick();

    void onItemReselected(int index, String name);
}
