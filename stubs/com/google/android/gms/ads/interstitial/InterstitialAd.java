// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service:
// no served version has the API the app calls. Loads succeed unless a test fails them.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

/** Showing calls the shown callback at once and the dismissed one after it, as a closed ad does. */
public class InterstitialAd {
    private FullScreenContentCallback callback = new FullScreenContentCallback() {
    };

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        MobileAds.deliverLoad(() -> loadCallback.onAdLoaded(new InterstitialAd()), loadCallback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback shown = callback;
        shown.onAdShowedFullScreenContent();
        activity.getWindow().getDecorView().post(shown::onAdDismissedFullScreenContent);
    }
}
