// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not served); this is not the
// real SDK, only the members the app calls, written from its callers. It never delivers an ad.
package com.google.android.gms.ads;

/**
 * An ad request; it carries nothing.
 */
public class AdRequest {
    /** The "no fill" error code: no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
