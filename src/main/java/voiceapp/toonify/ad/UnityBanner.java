/*
 * Creates a 320 by 50 Unity Ads banner, puts it in place of everything in the container, and
 * starts loading it at once. Only a load failure is passed on, to the listener, with this banner
 * as the argument; the other banner events are ignored.
 */
package voiceapp.toonify.ad;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

public class UnityBanner implements AdBanner {

    public UnityBanner(
            Activity activity, ViewGroup container, String placementId, AdBannerListener listener) {

        BannerView bannerView = new BannerView(activity, placementId, new UnityBannerSize(320, 50));

        BannerView.IListener bannerListener = new BannerView.IListener() {
            @Override
            public void onBannerLoaded(BannerView bannerAdView) {
                // No-op
            }

            @Override
            public void onBannerClick(BannerView bannerAdView) {

            }

            @Override
            public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
                Log.d("_ad_banner", errorInfo.errorMessage);
                listener.onFail(UnityBanner.this);
            }

            @Override
            public void onBannerLeftApplication(BannerView bannerView) {
                // No-op
            }
        };
        // The listener is attached before load() so a failure during loading reaches it.
        bannerView.setListener(bannerListener);

        // Any earlier banner view in the container is dropped, so the container holds only this
        // one.
        container.removeAllViews();
        container.addView(
                bannerView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        bannerView.load();
    }
}
