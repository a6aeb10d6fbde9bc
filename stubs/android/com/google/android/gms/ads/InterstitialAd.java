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

    // Is loaded: always false.
    public boolean a() {
        return false;
    }

    public void show() {
    }
}
