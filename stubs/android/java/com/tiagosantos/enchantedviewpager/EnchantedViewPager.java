// Stand-in for the library com.tiagosantos.enchantedviewpager (not served); this is not the real
// library, only the members the app calls, written from its callers.
package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A plain ViewPager. The two calls that set up the real pager's look (scaled and faded side pages)
 * here only set a page margin and keep the neighbouring pages loaded.
 */
public class EnchantedViewPager extends ViewPager {

    public EnchantedViewPager(Context context) {
        super(context);
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** In place of smaller side pages, leaves an 8dp gap between pages. */
    public void useScale() {
        setPageMargin((int) (8 * getResources().getDisplayMetrics().density));
    }

    /** In place of fainter side pages, keeps two pages on each side of the current one loaded. */
    public void useAlpha() {
        setOffscreenPageLimit(2);
    }
}
