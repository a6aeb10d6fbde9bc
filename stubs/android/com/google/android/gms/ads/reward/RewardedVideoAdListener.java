// Stand-in for Google Mobile Ads' RewardedVideoAdListener: the callbacks the app overrides.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void a();

    void b();

    void onRewarded(RewardItem item);

    void c();

    void d();

    void e();

    void f();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
