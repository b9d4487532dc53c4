/*
 * Loads feed, splash and reward video ads for a slot, and each result comes back through the
 * listener passed in.
 */
package com.pelridex.sdk;

public interface WNAdManager {
    void loadFeedAd(WNAdSlot adSlot, WNFeedAd.FeedAdListener adListener);

    void loadSplashAd(WNAdSlot adSlot, WNSplashAd.SplashAdListener adListener, long timeout);

    void loadRewardVideoAd(WNAdSlot adSlot, WNRewardVideoAd.RewardVideoAdListener adListener);
}
