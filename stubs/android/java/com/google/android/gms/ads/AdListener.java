// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not served); this is not the
// real SDK, only the members the app calls, written from its callers. It never delivers an ad.
package com.google.android.gms.ads;

/**
 * Told how an ad request ended; does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
