// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not served); this is not the
// real SDK, only the members the app calls, written from its callers. It never delivers an ad.
package com.google.android.gms.ads.formats;

/**
 * A native ad. None is ever made here.
 */
public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
