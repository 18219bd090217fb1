/*
 * Stand-in for Google Mobile Ads' InterstitialAd: no network and no ad. A load reports loaded to
 * the listener on the main thread; show() only logs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    public static final String TAG = "AdStandIn";
    private String adUnitId;
    private AdListener adListener = new AdListener();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "interstitial requested: " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdLoaded());
    }

    public void show() {
        Log.i(TAG, "interstitial shown: " + adUnitId);
    }
}
