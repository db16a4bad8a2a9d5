// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not served); this is not the
// real SDK, only the members the app calls, written from its callers. It never delivers an ad.
package com.google.android.gms.ads;

/**
 * The size of a banner ad, in dp.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
