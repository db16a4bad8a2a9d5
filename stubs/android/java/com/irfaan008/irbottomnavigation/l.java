// Stand-in for the bottom bar library com.irfaan008.irbottomnavigation (not served); this is not
// the real library, only the members the app calls, written from its callers.
package com.irfaan008.irbottomnavigation;

/**
 * Clicks on the bottom bar: a is a tap on an item that is not the current one, b a tap on the
 * centre button, c a tap on the current item again.
 */
public interface l {
    void a(int index, String name);

    void b();

    void c(int index, String name);
}
