// Stand-in for the bottom bar library com.irfaan008.irbottomnavigation (not served); this is not
// the real library, only the members the app calls, written from its callers.
package com.irfaan008.irbottomnavigation;

/**
 * One item of the bottom bar: its name and its icon.
 */
public class SpaceItem {
    final String name;
    final int icon;

    public SpaceItem(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }
}
