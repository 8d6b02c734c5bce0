/*
 * Keeps a Unity Ads interstitial placement ready to show, tracked by an isReady flag. load()
 * clears the flag and requests an ad. The load listener sets the flag on success, or retries on
 * failure up to three failed loads over the object's life. show() displays only when the flag is
 * set, and the show listener reloads after completion or failure.
 */
package voiceapp.toonify.ad;

import android.app.Activity;
import android.util.Log;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class UnityInterstitial implements AdInterstitial {

    private final Activity activity;

    private final IUnityAdsLoadListener loadListener;
    private final IUnityAdsShowListener showListener;

    private final String adUnitId;

    private int triesToLoadNumber = 0;
    /**
     * Stays true from a successful load until the next load() call, which happens when a show
     * completes or fails.
     */
    private boolean isReady = false;

    private static final int TRIES_TO_LOAD_THRESHOLD = 3;

    UnityInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;

        this.loadListener = new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                isReady = true;
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                Log.d("_ad_interstitial", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);

                // The count is never reset, so the third failed load in total ends retries;
                // isReady stays false after a failure because load() already cleared it.
                triesToLoadNumber++;
                if (triesToLoadNumber < TRIES_TO_LOAD_THRESHOLD) {
                    load();
                }
            }
        };

        this.showListener = new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                Log.d("_ad_interstitial", "Unity Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
                load();
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                Log.d("_ad_interstitial", "The ad was started to show");
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                Log.d("_ad_interstitial", "The ad was clicked");
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // Reload happens after a completed show, as after a failed one.
                load();
            }
        };
        load();
    }

    @Override
    public boolean show() {
        if (isReady) {
            // Returns true once the request is made; a later show failure goes to the show
            // listener, which reloads.
            UnityAds.show(activity, adUnitId, new UnityAdsShowOptions(), showListener);
            return true;

        } else {
            return false;
        }
    }

    private void load() {
        isReady = false;
        UnityAds.load(this.adUnitId, this.loadListener);
    }

}
