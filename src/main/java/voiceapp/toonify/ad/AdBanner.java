/*
 * Banner ad type whose listener is told, with the banner itself, when loading fails.
 */
package voiceapp.toonify.ad;

public interface AdBanner {
  interface AdBannerListener {
    void onFail(AdBanner adBanner);
  }
}
