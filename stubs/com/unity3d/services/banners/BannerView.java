// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), an ad service that is not served here.
// Loads succeed and call back on the main thread, as the SDK does.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: a plain view that shows a word once its ad is loaded. */
public class BannerView extends TextView {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.size = size;
        setGravity(Gravity.CENTER);
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            setText("Unity ad");
            setMinHeight((int) (size.getHeight() * getResources().getDisplayMetrics().density));
            if (listener != null) listener.onBannerLoaded(this);
        });
    }
}
