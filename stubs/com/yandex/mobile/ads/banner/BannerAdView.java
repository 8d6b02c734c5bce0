// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that is not
// served here. Loads succeed unless a test fails them.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.MobileAds;

/** A banner: a plain view that shows a word once its ad is loaded. */
public class BannerAdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("Ad size and ad unit id must be set before loading");
        }
        MobileAds.deliverLoad(() -> {
            setText("Yandex ad");
            setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
            if (listener != null) listener.onAdLoaded();
        }, error -> {
            if (listener != null) listener.onAdFailedToLoad(error);
        });
    }
}
