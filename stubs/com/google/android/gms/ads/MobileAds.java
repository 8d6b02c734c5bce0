// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service:
// no served version has the API the app calls. Loads succeed unless a test fails them.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static boolean loadsFail = false;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        deliver(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    /** The host's switch: while on, every load ends with "No fill", as with no ad to serve. */
    public static void setLoadsFail(boolean fail) {
        loadsFail = fail;
    }

    /** Hands a load's outcome to the main thread, where the SDK calls back. */
    public static void deliverLoad(Runnable onLoaded, java.util.function.Consumer<LoadAdError> onFailed) {
        boolean fail = loadsFail;
        deliver(() -> {
            if (fail) {
                onFailed.accept(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
            } else {
                onLoaded.run();
            }
        });
    }

    static void deliver(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
