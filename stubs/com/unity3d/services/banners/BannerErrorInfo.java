// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), an ad service that is not served here.
// Loads succeed and call back on the main thread, as the SDK does.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
