// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads is not served): an ad that never loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        // Fixed false; the real one turns true once loaded.
        return false;
    }

    public void show() {
    }
}
