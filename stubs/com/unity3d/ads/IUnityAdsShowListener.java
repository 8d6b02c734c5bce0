// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), an ad service that is not served here.
// Loads succeed and call back on the main thread, as the SDK does.
package com.unity3d.ads;

public interface IUnityAdsShowListener {
    void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message);

    void onUnityAdsShowStart(String placementId);

    void onUnityAdsShowClick(String placementId);

    void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}
