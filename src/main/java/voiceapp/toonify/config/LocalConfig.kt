/*
 * Collects the app's fixed settings as constants in a companion object, read as LocalConfig.NAME
 * with no instance. They fall into groups: remote config key names, sizes and delays, string
 * format patterns, mode and transformation names, permission sets, bundle keys, ad and analytics
 * identifiers, and signature and billing values. BillingHelper imports the license key and both
 * product ids and compares purchase SKUs against them, so those strings must match the products
 * set up in the store.
 */
package voiceapp.toonify.config

import android.Manifest

class LocalConfig {
    companion object {
        const val FIREBASE_REMOTE_CONFIG_CACHE_EXPIRATION: Int = 0
        /**
         * The stored string, not the constant name, is the remote config key: the MBX constant
         * reads "SERVER_URL_TOON" and the ORIG one "SERVER_URL_TOON2".
         */
        const val FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_TOON_MBX: String = "SERVER_URL_TOON"
        const val FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_TOON_ORIG: String = "SERVER_URL_TOON2"
        const val FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_ANIME: String = "SERVER_URL_ANIME"
        const val FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_PENCIL: String = "SERVER_URL_PENCIL"
        const val FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_SPECIAL: String = "SERVER_URL_SPECIAL"
        const val FIREBASE_REMOTE_CONFIG_KEY_PICTURE_TO_TOON_WIDTH: String = "PICTURE_TO_TOON_WIDTH"
        const val FIREBASE_REMOTE_CONFIG_KEY_FILTER_DELAY_SECONDS: String = "FILTER_DELAY_SECONDS"
        const val FIREBASE_REMOTE_CONFIG_KEY_REWARDED_ON_NO_TRIES: String = "REWARDED_ON_NO_TRIES"
        const val FIREBASE_REMOTE_CONFIG_KEY_ALERT_RATE_SHOW: String = "DROID_ALERT_RATE_SHOW"
        const val FIREBASE_REMOTE_CONFIG_KEY_SCAN_LIMIT: String = "DROID_SCAN_LIMIT"
        const val FIREBASE_REMOTE_CONFIG_KEY_BANNER_TYPE: String = "BANNER_TYPE"
        const val FIREBASE_REMOTE_CONFIG_KEY_BANNER_TYPE_US: String = "BANNER_TYPE_US"
        const val FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_TYPE: String = "INTERSTITIAL_TYPE"
        const val FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_TYPE_US: String = "INTERSTITIAL_TYPE_US"
        const val FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_PROBABILITY_FIRST_OPEN: String =
            "DROID_INTERSTITIAL_PROBABILITY_FIRST_OPEN"
        const val FIREBASE_REMOTE_CONFIG_KEY_INTERSTITIAL_PROBABILITY_DEFAULT: String =
            "DROID_INTERSTITIAL_PROBABILITY_DEFAULT"
        const val FIREBASE_REMOTE_CONFIG_KEY_SPECIAL_SCAN_MODE_NAME_RU: String =
            "SPECIAL_SCAN_MODE_NAME_RU"
        const val FIREBASE_REMOTE_CONFIG_KEY_SPECIAL_SCAN_MODE_NAME_EN: String =
            "SCAN_MODE_NAME_EN"
        const val FIREBASE_CLOUD_STORAGE_REF_SPECIAL_MODE_LOGO: String = "special_mode_logo.jpg"
        const val SMOOTH_DELAY_MILLISECONDS: Long = 300
        const val PICTURE_TO_SHARE_CARTOON_SIZE: Int = 512
        const val PICTURE_TO_SHARE_BEFORE_AFTER_SIZE: Int = 477
        const val TRANSFORMATION_DELAY_MAX_PROGRESS: Int = 70
        const val TRANSFORMATION_DELAY_FREQUENCY: Int = 50
        /**
         * Takes one string argument; filled with a stamp in the PATTERN_TIME_STAMP form, 18
         * characters for a four-digit year, it gives a 26-character name starting with IMG_ and
         * ending in .jpg.
         */
        const val PATTERN_IMAGE_NAME: String = "IMG_%s.jpg"
        /**
         * The SSS millisecond field keeps names for pictures taken within the same second apart.
         */
        const val PATTERN_TIME_STAMP: String = "yyyyMMdd_HHmmssSSS"
        /**
         * Two arguments in order: the recipient, then the subject.
         */
        const val PATTERN_EMAIL_URI: String = "mailto:%s?subject=%s"
        /**
         * Filled with a package id such as PACKAGE_FACE_EFFECTS; the market-scheme pattern below
         * takes the same single argument.
         */
        const val PATTERN_PLAY_STORE_SITE_URI: String = "https://play.google.com/store/apps/details?id=%s"
        const val PATTERN_PLAY_STORE_APP_URI: String = "market://details?id=%s"
        /**
         * Starts with & so it can follow the id query parameter directly; %3D and %26 are encoded
         * = and &, so the referrer value decodes to utm_source=toonifyapp&utm_medium=toonifyapp.
         */
        const val UTM_TOONIFY: String =
            "&referrer=utm_source%3Dtoonifyapp%26utm_medium%3Dtoonifyapp"
        const val PACKAGE_FACE_EFFECTS: String = "voiceapp.faceclip"
        const val MODE_TOON: String = "TOON"
        const val MODE_TOON2: String = "TOON2"
        const val MODE_ANIME: String = "ANIME"
        const val MODE_PENCIL: String = "PENCIL"
        const val MODE_SPECIAL: String = "SPECIAL"
        const val TRANSFORMATION_NAME_TOONIFY_MBX: String = "toonify_mbx"
        const val TRANSFORMATION_NAME_TOONIFY_ORIG: String = "toonify_orig"
        const val TRANSFORMATION_NAME_ANIME: String = "anime_mbx"
        const val TRANSFORMATION_NAME_PENCIL: String = "pencil_mbx"
        const val TRANSFORMATION_NAME_SPECIAL: String = "special_mbx"
        const val FILE_PROVIDER_AUTHORITY: String = "voiceapp.toonify.fileprovider"
        // face landmark type ids mapped to their names
        val LANDMARK_MAP: Map<Int, String> = mapOf(
            5 to "mouth_left",
            11 to "mouth_right",
            4 to "eye_left",
            10 to "eye_right"
        )
        /**
         * The camera set repeats this permission and adds CAMERA, so a camera request covers what
         * the gallery needs.
         */
        val PERMISSIONS_GALLERY: Array<String> = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val PERMISSIONS_CAMERA: Array<String> = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        /**
         * The prefix and suffix match the start and end of PATTERN_IMAGE_NAME.
         */
        const val TEMP_FILE_SUFFIX: String = ".jpg"
        const val TEMP_FILE_PREFIX: String = "IMG_"
        /**
         * Keys for passing picture URIs and the source between components through a Bundle; sender
         * and receiver must use the same constant.
         */
        const val BUNDLE_KEY_USER_PICTURE_URI: String = "USER_PICTURE_URI"
        const val BUNDLE_KEY_ORIGINAL_PICTURE_URI: String = "ORIGINAL_PICTURE_URI"
        const val BUNDLE_KEY_RESULT_PICTURE_URI: String = "RESULT_PICTURE_URI"
        const val BUNDLE_KEY_SOURCE: String = "SOURCE"
        const val UNITY_GAME_ID: String = "YOUR_UNITY_GAME_ID"
        const val UNITY_INTERSTITIAL_ID: String = "Interstitial_Android"
        const val UNITY_BANNER_ID: String = "Banner_Android"
        const val AD_TYPE_UNITY: String = "unity"
        const val AD_TYPE_ADMOB: String = "ad_mob"
        const val AD_TYPE_YANDEX: String = "yandex"
        const val AD_MOB_BANNER_ID_MAIN: String = "YOUR_ADMOB_BANNER_ID_MAIN"
        const val AD_MOB_BANNER_ID_RESULT: String = "YOUR_ADMOB_BANNER_ID_RESULT"
        const val AD_MOB_INTERSTITIAL_ID: String = "YOUR_ADMOB_INTERSTITIAL_ID"
        const val AD_MOB_REWARDED_AD_ID: String = "YOUR_ADMOB_REWARDED_AD_ID"
        const val YANDEX_INTERSTITIAL_ID: String = "YOUR_YANDEX_INTERSTITIAL_ID"
        const val YANDEX_BANNER_ID: String = "YOUR_YANDEX_BANNER_ID"
        const val FIREBASE_ANALYTICS_EVENT_FACE_EFFECTS_INSTALL = "Face_Effects_Install_Tap"
        const val FIREBASE_ANALYTICS_EVENT_SUBSCRIBE_CLICK = "subscribe_click"
        const val FIREBASE_ANALYTICS_PARAM_SOURCE = "source"
        const val FIREBASE_ANALYTICS_PARAM_VALUE_START = "start"
        const val FIREBASE_ANALYTICS_PARAM_VALUE_GET_MORE_BTN = "get_more_btn"
        const val FIREBASE_ANALYTICS_PARAM_VALUE_TOOLBAR_BTN = "toolbar_btn"
        const val FIREBASE_ANALYTICS_PARAM_VALUE_SETTINGS_BANNER = "settings_banner"
        const val FIREBASE_ANALYTICS_PARAM_VALUE_NO_TRIES = "no_tries"

        /**
         * Names in the form the standard java.security KeyFactory and Signature lookups accept;
         * SHA1withRSA hashes with SHA-1 and checks with RSA.
         */
        const val SECURITY_KEY_ALGORITHM: String = "RSA"
        const val SECURITY_SIGNATURE_ALGORITHM: String = "SHA1withRSA"
        /**
         * BillingHelper passes this to verify with each purchase's JSON and signature; a purchase
         * that fails verification is never reported.
         */
        const val SECURITY_LICENSE_PUBLIC_KEY: String =
            "YOUR_PLAY_LICENSE_PUBLIC_KEY"

        /**
         * BillingHelper consumes purchases of this id and acknowledges those of the subscription
         * id below; a purchase whose first SKU is neither is only logged.
         */
        const val BILLING_SKU_WATERMARK_REMOVAL: String = "watermark_off"
        const val BILLING_SKU_SUBS: String = "toonify_pro_monthly"
    }
}
