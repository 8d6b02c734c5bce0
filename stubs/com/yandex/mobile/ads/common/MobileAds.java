// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that is not
// served here. Loads succeed unless a test fails them.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class MobileAds {
    private static boolean loadsFail = false;

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }

    /** The host's switch: while on, every load fails with "no fill". */
    public static void setLoadsFail(boolean fail) {
        loadsFail = fail;
    }

    /** Hands a load's outcome to the main thread, where the SDK calls back. */
    public static void deliverLoad(Runnable onLoaded, Consumer<AdRequestError> onFailed) {
        boolean fail = loadsFail;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) {
                onFailed.accept(new AdRequestError(AdRequestError.Code.NO_FILL, "Ad request completed successfully, but there are no ads available."));
            } else {
                onLoaded.run();
            }
        });
    }
}
