/*
 * Interstitial ad whose show() reports whether an ad was actually started.
 */
package voiceapp.toonify.ad;

public interface AdInterstitial {

  boolean show();
}
