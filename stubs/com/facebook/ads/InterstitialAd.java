/*
 * Stand-in for the Facebook Audience Network InterstitialAd: no network and no ad. A load reports
 * loaded to the listener on the main thread; show() only logs.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig config) {
        Log.i(com.google.android.gms.ads.InterstitialAd.TAG, "interstitial requested: " + placementId);
        new Handler(Looper.getMainLooper()).post(() -> config.listener.onAdLoaded(this));
    }

    /**
     * Unlike the real SDK, which displays the ad and then calls onInterstitialDisplayed and
     * onInterstitialDismissed, this never calls the listener after loading.
     */
    public void show() {
        Log.i(com.google.android.gms.ads.InterstitialAd.TAG, "interstitial shown: " + placementId);
    }

    public static class LoadAdConfig {
        private final InterstitialAdListener listener;

        LoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener);
        }
    }
}
