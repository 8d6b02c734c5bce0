/*
 * Builds one AdMob banner of the standard banner size for the given ad unit, makes it the
 * container's only child at full width, then requests an ad. The constructor does all the work and
 * keeps no reference to the view, so the instance mainly serves as the value handed to the
 * listener.
 */
package voiceapp.toonify.ad;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdMobBanner implements AdBanner {

    /**
     * Replaces whatever the container holds; a failed load is reported with this instance, so the
     * failure handler can put a Yandex banner in its place.
     */
    public AdMobBanner(Context context, ViewGroup container, String adUnitId, AdBannerListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("_ad_banner", loadAdError.getMessage());
                // AdMobBanner.this names the banner, because a bare this here would be the
                // anonymous AdListener.
                listener.onFail(AdMobBanner.this);
            }
        });

        container.removeAllViews();
        container.addView(
                adView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // The request comes last, once the listener is set, so a failure of this load reaches
        // onFail.
        adView.loadAd(new AdRequest.Builder().build());
    }
}
