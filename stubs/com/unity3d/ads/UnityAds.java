// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), an ad service that is not served here.
// Loads succeed and call back on the main thread, as the SDK does.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static final Set<String> loadedPlacements = new HashSet<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UnityAds() {
    }

    /**
     * Empty here, whereas the SDK starts initialising with the game id.
     */
    public static void initialize(Context context, String gameId, boolean testMode) {
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        mainHandler.post(() -> {
            loadedPlacements.add(placementId);
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        if (!loadedPlacements.remove(placementId)) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
            return;
        }
        // Nothing is displayed here, unlike the SDK: the start is reported at once and the
        // completion on the main thread.
        listener.onUnityAdsShowStart(placementId);
        mainHandler.post(() -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
    }
}
