/*
 * Wraps one AdMob rewarded ad, loaded ahead of time with up to three tries counted over the
 * object's life, and replaced after each show or show failure. The constructor builds both
 * callbacks before calling load(), so a loaded ad can be given the full-screen callback at once.
 * show() hands the caller's listener to the held ad's reward callback.
 */
package voiceapp.toonify.ad;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobRewardedAd implements AdRewarded {

    private final Activity activity;

    private final RewardedAdLoadCallback rewardedAdLoadCallback;
    private final FullScreenContentCallback fullScreenContentCallback;

    private final String adUnitId;

    private RewardedAd rewardedAd;

    /**
     * Never reset: the third failed load in total ends the automatic retries, including loads
     * started after a show.
     */
    private int triesToLoadNumber = 0;
    private static final int TRIES_TO_LOAD_THRESHOLD = 3;

    public AdMobRewardedAd(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;

        this.rewardedAdLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // The rewardedAd reference will be null until
                // an ad is loaded.
                rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("_ad_interstitial_reward", loadAdError.getMessage());
                rewardedAd = null;

                triesToLoadNumber++;
                if (triesToLoadNumber < TRIES_TO_LOAD_THRESHOLD) {
                    load();
                }
            }

        };

        this.fullScreenContentCallback = new FullScreenContentCallback() {

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("_ad_interstitial_reward", "The ad was shown.");
                // Clearing before the reload means a second show() before the next ad loads finds
                // nothing and does nothing.
                rewardedAd = null;
                load();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.d("_ad_interstitial_reward", "The ad failed to show.");
                rewardedAd = null;
                load();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("_ad_interstitial_reward", "The ad was dismissed.");
            }
        };
        load();
    }

    @Override
    public void show(RewardedListener listener) {
        if (rewardedAd != null) {
            Log.d("_ad_interstitial_reward", "AdMob RewardedAd is loaded");
            // The listener runs only when the user earns the reward, through the ad's reward
            // callback.
            rewardedAd.show(activity, rewardItem -> listener.onReward());
        } else {
            // When nothing is loaded the listener is never called and the caller gets no signal.
            Log.d("_ad_interstitial_reward", "AdMob RewardedAd isn't loaded");
        }
    }

    private void load() {
        RewardedAd.load(
                this.activity, this.adUnitId, new AdRequest.Builder().build(),
                this.rewardedAdLoadCallback);
    }

}
