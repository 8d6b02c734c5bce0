/*
 * Builds a Yandex sticky banner sized to the full-screen width, puts it in place of the
 * container's contents, and starts loading it. Only a load failure is passed on, to the listener,
 * with this banner as the argument; the other events are ignored.
 */
package voiceapp.toonify.ad;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class YandexBanner implements AdBanner {

    public YandexBanner(Context context, ViewGroup container, String adUnitId, AdBannerListener listener) {
        BannerAdView bannerAdView = new BannerAdView(context);
        // AdSize.FULL_SCREEN supplies only the width; stickySize picks the banner size for it.
        bannerAdView.setAdSize(AdSize.stickySize(AdSize.FULL_SCREEN.getWidth()));

        bannerAdView.setAdUnitId(adUnitId);
        BannerAdEventListener bannerAdEventListener = new BannerAdEventListener() {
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
                Log.d("_ad_banner", adRequestError.getDescription());
                listener.onFail(YandexBanner.this);
            }

            @Override
            public void onAdClicked() {
                // No-op
            }
        };
        // The listener is set before loadAd so a failed request reaches the caller.
        bannerAdView.setBannerAdEventListener(bannerAdEventListener);

        // Earlier views, such as a banner that failed before, are removed first.
        container.removeAllViews();
        container.addView(
                bannerAdView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading starts in the constructor; nothing here retries after a failure.
        bannerAdView.loadAd(adRequest);
    }
}
