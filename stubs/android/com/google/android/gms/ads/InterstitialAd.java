// Stand-in for Google Mobile Ads' InterstitialAd: no network, never loaded, never shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    // Never loaded.
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
