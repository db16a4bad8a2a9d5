// Stand-in for the Facebook Audience Network SDK (com.facebook.ads, not served); this is not the
// real SDK, only the members the app calls, written from its callers. It never delivers an ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads a number of native ads. Here every load ends in "no fill": the listener's onAdError is
 * called on the main thread and onAdsLoaded never is.
 */
public class NativeAdsManager {
    private Listener listener;

    /**
     * Placement id and count are ignored here, whereas the SDK uses them to request that many ads
     * for the placement.
     */
    public NativeAdsManager(Context context, String placementId, int count) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdError(new AdError(1001, "No fill"));
                }
            }
        });
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
