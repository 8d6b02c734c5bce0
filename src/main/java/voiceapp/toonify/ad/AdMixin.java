/*
 * Static entry point for ads: it initializes the ad SDKs, builds banners and interstitials, and
 * chooses the network from Firebase Remote Config keys picked by the device locale. Banners are
 * created per call and report failures back here. The AdMob and Yandex interstitials live in
 * static fields, so initInterstitial must run before tryToShowInterstitial. Under locale "ru", a
 * failed AdMob banner or interstitial falls back to Yandex; in other locales a failure is left as
 * is.
 */
package voiceapp.toonify.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.ads.UnityAds;

import java.util.Arrays;
import java.util.List;

import voiceapp.toonify.config.LocalConfig;
import voiceapp.toonify.utils.AndroidMixinKt;
import voiceapp.toonify.utils.RandomUtils;

public class AdMixin {

    /**
     * Only the first tryToShowInterstitial call reads the first-open probability key; that call
     * sets this to false.
     */
    private static boolean isInterstitialFirst = true;
    private static String bannerTypeField;
    private static String interstitialTypeField;
    private static AdInterstitial admobInterstitial;
    private static AdInterstitial yandexInterstitial;
    private static AdInterstitial unityInterstitial;

    static {
        // Locale "ru" reads the plain remote config keys; every other locale reads the _US
        // variants.
        if (AndroidMixinKt.getLangToUseByLocale().equals("ru")) {
            bannerTypeField = LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_BANNER_TYPE;
            interstitialTypeField = LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_TYPE;
        } else {
            bannerTypeField = LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_BANNER_TYPE_US;
            interstitialTypeField = LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_TYPE_US;
        }
    }

    public static void initAdsProviders(Context context) {
        initAdMob(context);
        initYandex(context);
    }

    public static void initAdMob(Context context) {
        // Test device ids are set on the request configuration before the SDK is initialized; the
        // initialization callback ignores its status.
        setAdMobTestDevices();
        MobileAds.initialize(context, initializationStatus -> {
        });
    }

    public static void initYandex(Context context) {
        com.yandex.mobile.ads.common.MobileAds.initialize(context, () -> {
        });
    }

    private static void initUnity(Context context) {
        String gameId = LocalConfig.UNITY_GAME_ID;
        UnityAds.initialize(context, gameId, false);
    }

    public static void initBanner(
            Activity activity,
            ViewGroup layout,
            String admobAdUnitId,
            String unityPlacementId,
            String yandexAdUnitId,
            LiveData<Boolean> isAdHiddenLiveData,
            LifecycleOwner owner) {

        // A null LiveData value counts as not hidden, so the banner is still built before the
        // first value arrives.
        Boolean isAdHidden = isAdHiddenLiveData.getValue();
        // if ads are already hidden, neither create the banner nor observe the livedata
        if (isAdHidden == null || isAdHidden == false) {
            // hide the banner once ads become hidden
            isAdHiddenLiveData.observe(owner, isHidden -> layout.setVisibility(isHidden ? View.GONE : View.VISIBLE));

            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // Only the exact AD_TYPE_ADMOB value selects AdMob; any other value selects Yandex.
            String adType = remoteConfig.getString(bannerTypeField);

            if (adType.equals(LocalConfig.AD_TYPE_ADMOB)) {
                Log.d("_ad_banner", "Creating AdMob banner with id = " + admobAdUnitId);
                // The banner object isn't kept; its failure is routed to onAdBannerFail with all
                // three ids so a fallback can be built.
                new AdMobBanner(activity, layout, admobAdUnitId, adBanner -> onAdBannerFail(adBanner, activity, layout, admobAdUnitId, unityPlacementId, yandexAdUnitId));
            } else {
                Log.d("_ad_banner", "Creating Yandex banner with id = " + yandexAdUnitId);
                new YandexBanner(activity, layout, yandexAdUnitId, adBanner -> onAdBannerFail(adBanner, activity, layout, admobAdUnitId, unityPlacementId, yandexAdUnitId));
            }
        }
    }

    public static void initInterstitial(
            Activity activity, String admobAdUnitId, String unityPlacementId, String yandexAdUnitId, boolean isAdHidden) {
        // Each call replaces both static interstitials with new objects that start loading in
        // their constructors.
        if (!isAdHidden) {
            Log.d("_ad_interstitial", "Creating AdMob interstitial with unit id = " + admobAdUnitId);
            admobInterstitial = new AdMobInterstitial(activity, admobAdUnitId);
            Log.d("_ad_interstitial", "Creating Yandex interstitial with id = " + yandexAdUnitId);
            yandexInterstitial = new YandexInterstitial(activity, yandexAdUnitId);

        }
    }

    public static AdRewarded initAdMobRewardedAd(
            Activity activity, String admobAdUnitId, boolean isAdHidden) {
        // Returns null when ads are hidden, so callers must check before calling show.
        if (!isAdHidden) {
            Log.d("_ad_interstitial_reward", "Creating AdMob rewarded ad with unit id = " + admobAdUnitId);
            return new AdMobRewardedAd(activity, admobAdUnitId);
        }
        return null;
    }

    public static boolean tryToShowInterstitial(boolean isAdHidden) {
        // The first-open flag is consumed even when isAdHidden is true, so a hidden first call
        // makes later calls use the default key.
        double probability;
        if (isInterstitialFirst) {
            isInterstitialFirst = false;
            probability = FirebaseRemoteConfig.getInstance().getDouble(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_PROBABILITY_FIRST_OPEN);
            Log.d("_ad_interstitial", "Trying to show interstitial with first open probability = " + probability);
        } else {
            probability = FirebaseRemoteConfig.getInstance().getDouble(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_PROBABILITY_DEFAULT);
            Log.d("_ad_interstitial", "Trying to show interstitial with default probability = " + probability);
        }

        // Returns true when ads are hidden or the random draw fails, as well as when an ad shows.
        // False only means the chosen interstitial, and any fallback, was not loaded or threw
        // NullPointerException.
        if (!isAdHidden && RandomUtils.trueWithPercentage(probability)) {
            return showAppropriateInterstitial();
        }
        return true;
    }

    private static void setAdMobTestDevices() {
        List<String> testDeviceIds = Arrays.asList(
                "A8B71F056FFFA35F1D14AA54DB4CCC89", "A2E61F204A596ADDA52D18AE5ADCB9FF",
                "7F82BB5E4DA80F01D323487A2957FEEB", "CE85EDF994B5BCCEED12DEC6943C34E8",
                "0AD86B79E95C846BFD560123E04753A2", "3E3711856F80F9C54CEF18CFB0AF41BA",
                "5CD65BD27ADFBB5DBBDD282A9EC2C35B", "035859DD0E067567805B044CEAAF4B85",
                "7CC2F459162E16BD70D16C0C0EB8F9BF", "9005475123C80FB77491CA6BD59A470F",
                "1DAA0FCBC044309FD09338847270BE2B", "412076A978E5D5B21C078D3E9583A513",
                "1689B551A9D7D7511033738FB843FE7E", "F6651F2771D70068B7C710F2F09EF28B"

        );
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    private static void onAdBannerFail(AdBanner adBanner, Activity activity, ViewGroup layout, String admobId, String unityId, String yandexId) {
        // Outside locale "ru" a failed banner gets no replacement.
        if (AndroidMixinKt.getLangToUseByLocale().equals("ru")) {

            // Only an AdMob failure falls back; the Yandex banner's own failure re-enters here as
            // a YandexBanner and stops, so the chain runs at most once.
            if (adBanner instanceof AdMobBanner) {
                Log.d("_ad_banner", "Creating Yandex banner with id = " + yandexId);
                // show yandex ad
                new YandexBanner(activity, layout, yandexId, yandexBanner -> {
                    onAdBannerFail(yandexBanner, activity, layout, admobId, unityId, yandexId);
                });
            }
        }
    }

    /*
     * @return true if has shown some ad
     * */
    private static boolean showAppropriateInterstitial() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String interstitialType = remoteConfig.getString(interstitialTypeField);
        try {
            // If initInterstitial has not run, or ads were hidden when it did, the chosen field is
            // null and show() throws NullPointerException, which is caught below and returned as
            // false.
            AdInterstitial interstitial = interstitialType.equals(LocalConfig.AD_TYPE_ADMOB)
                    ? admobInterstitial
                    : yandexInterstitial;

            return showInterstitialOrProcessFail(interstitial);

        } catch (NullPointerException exc) {
            Log.d("_ad_interstitial", exc.getMessage());
            return false;
        }
    }

    /*
     * @return true if has shown an ad
     * */
    private static boolean showInterstitialOrProcessFail(AdInterstitial interstitial) {

        boolean isShown = interstitial.show();

        if (isShown) {
            return true;
        } else {
            return onAdInterstitialFail(interstitial);
        }
    }

    /**
     * @return true if has shown already some ad
     */
    private static boolean onAdInterstitialFail(AdInterstitial interstitial) {
        if (AndroidMixinKt.getLangToUseByLocale().equals("ru")) {

            // Example: locale "ru", config says AdMob, and the AdMob ad is not loaded. show()
            // returns false, this retries with the Yandex interstitial and returns its result. A
            // Yandex failure ends with false, since it is not an AdMobInterstitial.
            if (interstitial instanceof AdMobInterstitial) {
                // show yandex ad
                return showInterstitialOrProcessFail(yandexInterstitial);
            }
        }
        return false;
    }

}
