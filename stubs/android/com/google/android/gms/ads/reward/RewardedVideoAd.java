// Stand-in for Google Mobile Ads' RewardedVideoAd: no network, never loaded, no listener called.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    }

    public void loadAd(String adUnitId, AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void destroy(Context context) {
    }

    // Show: nothing is ever loaded, so nothing to show.
    public void show() {
    }
}
