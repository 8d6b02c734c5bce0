// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that is not
// served here. Loads succeed unless a test fails them.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.MobileAds;

/** Showing calls onAdShown at once and onAdDismissed after it; a shown ad is used up. */
public class InterstitialAd {
    private String adUnitId;
    private InterstitialAdEventListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adUnitId == null) throw new IllegalStateException("Ad unit id must be set before loading");
        MobileAds.deliverLoad(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        }, error -> {
            loaded = false;
            if (listener != null) listener.onAdFailedToLoad(error);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        InterstitialAdEventListener shown = listener;
        if (shown != null) {
            shown.onAdShown();
            new Handler(Looper.getMainLooper()).post(shown::onAdDismissed);
        }
    }
}
