// Stand-in for Google's mobile ads SDK (see MobileAds): it logs the request but never loads an
// ad, so isLoaded() stays false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial requested for " + adUnitId + "; no ad is loaded");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
