// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not served); this is not the
// real SDK, only the members the app calls, written from its callers. It never delivers an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A banner ad's view. No ad ever arrives, so after loadAd it stays empty and hidden.
 */
public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignores the request; the real AdView sends it to fetch a banner.
     */
    public void loadAd(AdRequest request) {
        setVisibility(GONE);
    }
}
