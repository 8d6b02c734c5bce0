/*
 * Holds one Yandex interstitial object for its whole life, loading it in the constructor and again
 * each time an ad is shown. show() reports whether the object had a loaded ad. Load failures are
 * not retried here, so after a failed load show() keeps returning false.
 */
package voiceapp.toonify.ad;

import android.content.Context;
import android.util.Log;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

public class YandexInterstitial implements AdInterstitial {

    /**
     * Reused for every ad; each loadAd call asks this same object for its next ad.
     */
    private final InterstitialAd interstitialAd;

    public YandexInterstitial(Context context, String adUnitId) {
        interstitialAd = new InterstitialAd(context);

        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onLeftApplication() {
                // No-op
            }

            @Override
            public void onReturnedToApplication() {
                // No-op
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                // No-op
            }

            @Override
            public void onAdLoaded() {
                // No-op
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                // No-op
            }

            @Override
            public void onAdShown() {
                // Reloading on shown keeps the next ad ready; no other event starts a load.
                YandexInterstitial.this.loadAd();
            }

            @Override
            public void onAdDismissed() {
                // No-op
            }

            @Override
            public void onAdClicked() {
                // No-op
            }
        });
        this.loadAd();
    }

    @Override
    public boolean show() {
        // Example: a failed load leaves isLoaded false, so show() logs and returns false and
        // AdMixin gets no ad from this network.
        if (interstitialAd.isLoaded()) {
            Log.d("_ad_interstitial", "showing interstitial");
            interstitialAd.show();

            return true;
        } else {
            Log.d("_ad_interstitial", "interstitial wasn't loaded yet");
            return false;
        }
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
}
