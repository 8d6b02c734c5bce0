/*
 * Wraps one AdMob interstitial that is loaded ahead of time and replaced after each show. The
 * constructor sets up the load callback and the full-screen callback and only then calls load(),
 * so the full-screen callback exists by the time a loaded ad is given it. show() displays the held
 * ad if present. Showing or failing to show clears the reference and starts the next load.
 */
package voiceapp.toonify.ad;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdMobInterstitial implements AdInterstitial {

    private final Activity activity;
    private final InterstitialAdLoadCallback interstitialAdLoadCallback;
    private final FullScreenContentCallback fullScreenContentCallback;
    private final String adUnitId;
    private InterstitialAd interstitialAd;
    /**
     * Counts load failures over the object's life; it is never reset, so once three failures have
     * happened in total, a later failure stops retrying.
     */
    private int triesToLoadNumber = 0;

    private static final int TRIES_TO_LOAD_THRESHOLD = 3;

    AdMobInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;

        this.interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The interstitialAd reference will be null until
                // an ad is loaded.
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("_ad_interstitial", loadAdError.getMessage());
                interstitialAd = null;

                // Example: the first failure makes the count 1 and retries, the second makes 2 and
                // retries, the third makes 3 and stops.
                triesToLoadNumber++;
                if (triesToLoadNumber < TRIES_TO_LOAD_THRESHOLD) {
                    load();
                }
            }

        };

        this.fullScreenContentCallback = new FullScreenContentCallback() {

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("_ad_interstitial", "The ad was shown.");
                // Clearing before reloading keeps show() from reusing an ad already displayed.
                interstitialAd = null;
                load();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.d("_ad_interstitial", "The ad failed to show.");
                interstitialAd = null;
                load();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("_ad_interstitial", "The ad was dismissed.");
            }
        };
        load();
    }

    @Override
    public boolean show() {
        if (interstitialAd != null) {
            Log.d("_ad_interstitial", "AdMob Interstitial is loaded");
            interstitialAd.show(activity);
            // True means a show was requested, not that it succeeded; a display failure is
            // reported later through the full-screen callback.
            return true;
        } else {
            Log.d("_ad_interstitial", "AdMob Interstitial isn't loaded");
            return false;
        }
    }

    private void load() {
        InterstitialAd.load(
                this.activity, this.adUnitId, new AdRequest.Builder().build(),
                this.interstitialAdLoadCallback);
    }

}
