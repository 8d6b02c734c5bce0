// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), an ad service that is not
// served here. Loads succeed unless a test fails them.
package com.yandex.mobile.ads.banner;

public final class AdSize {
    /** The whole width of the screen; a sticky banner picks its own height. */
    public static final AdSize FULL_SCREEN = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize stickySize(int width) {
        return new AdSize(width, 50);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
