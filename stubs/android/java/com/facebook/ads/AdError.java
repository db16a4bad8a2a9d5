// Stand-in for the Facebook Audience Network SDK (com.facebook.ads, not served); this is not the
// real SDK, only the members the app calls, written from its callers. It never delivers an ad.
package com.facebook.ads;

/**
 * Why an ad request failed: a code and a message.
 */
public class AdError {
    /**
     * The code and message are stored only: unlike the SDK's AdError, this stub has no getters to
     * read them back.
     */
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
