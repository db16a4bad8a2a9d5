// Stand-in for the library com.tiagosantos.enchantedviewpager (not served); this is not the real
// library, only the members the app calls, written from its callers.
package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A plain ViewPager. The two calls that set up the real pager's look here only set a page margin
 * and keep the neighbouring pages loaded.
 */
public class EnchantedViewPager extends ViewPager {

    public EnchantedViewPager(Context context) {
        super(context);
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Leaves an 8dp gap between pages. */
    public void a0() {
        setPageMargin((int) (8 * getResources().getDisplayMetrics().density));
    }

    /** Keeps the two pages on each side of the current one loaded. */
    public void b0() {
        setOffscreenPageLimit(2);
    }
}
