// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), an ad service that is not served here.
// Loads succeed and call back on the main thread, as the SDK does.
package com.unity3d.services.banners;

public class UnityBannerSize {
    private final int width;
    private final int height;

    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
