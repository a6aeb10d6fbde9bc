// Stand-in for Google Mobile Ads' AdView: an empty container that takes no room, no network, never filled.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    // Kept so that a test's own call can report a load.
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // Never filled: no request is sent and no listener is called.
    public void loadAd(AdRequest request) {
    }
}
