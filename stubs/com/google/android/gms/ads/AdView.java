// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service:
// no served version has the API the app calls. Loads succeed unless a test fails them.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: a plain view that shows a word once its ad is loaded. */
public class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        MobileAds.deliverLoad(() -> {
            setText("AdMob ad");
            setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
            adListener.onAdLoaded();
        }, adListener::onAdFailedToLoad);
    }
}
