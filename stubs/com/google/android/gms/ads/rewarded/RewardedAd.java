// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service:
// no served version has the API the app calls. Loads succeed unless a test fails them.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Showing calls the shown callback, grants the reward, then calls the dismissed callback. */
public class RewardedAd {
    private FullScreenContentCallback callback = new FullScreenContentCallback() {
    };

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        MobileAds.deliverLoad(() -> loadCallback.onAdLoaded(new RewardedAd()), loadCallback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback shown = callback;
        shown.onAdShowedFullScreenContent();
        activity.getWindow().getDecorView().post(() -> {
            rewardListener.onUserEarnedReward(new RewardItem() {
            });
            shown.onAdDismissedFullScreenContent();
        });
    }
}
