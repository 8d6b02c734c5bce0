// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service:
// no served version has the API the app calls. Loads succeed unless a test fails them.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
