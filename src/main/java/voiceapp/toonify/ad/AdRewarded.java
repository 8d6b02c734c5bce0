/*
 * Rewarded ad shown with a listener that is called when the user earns the reward.
 */
package voiceapp.toonify.ad;

public interface AdRewarded {

    interface RewardedListener {
        void onReward();
    }

    void show(RewardedListener listener);
}
