/* Stand-in for the Facebook Audience Network AdError (the ad SDK is not rebuilt here). */
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
