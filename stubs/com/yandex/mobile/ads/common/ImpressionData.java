// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that is not
// served here. Loads succeed unless a test fails them.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
