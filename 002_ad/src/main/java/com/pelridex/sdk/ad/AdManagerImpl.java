/*
 * A lazily created singleton ad manager that only loads reward-video ads, which it passes straight
 * to RewardVideoAdHelper. Feed and splash loads throw UnsupportedOperationException.
 */
package com.pelridex.sdk.ad;

import com.pelridex.sdk.WNAdManager;
import com.pelridex.sdk.WNAdSlot;
import com.pelridex.sdk.WNFeedAd;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.WNSplashAd;

public final class AdManagerImpl implements WNAdManager {

    @Override
    public final void loadFeedAd(WNAdSlot adSlot, WNFeedAd.FeedAdListener adListener) {
        throw new UnsupportedOperationException("此版本不支持加载信息流广告");
    }

    @Override
    public final void loadSplashAd(WNAdSlot adSlot, WNSplashAd.SplashAdListener adListener, long timeout) {
        throw new UnsupportedOperationException("此版本不支持加载开屏广告");
    }

    @Override
    public final void loadRewardVideoAd(WNAdSlot adSlot, WNRewardVideoAd.RewardVideoAdListener adListener) {
        RewardVideoAdHelper.loadRewardVideoAd(adSlot, adListener);
    }

    /**
     * Holder idiom: the class loader creates INSTANCE on the first getInstance call, with no
     * explicit locking.
     */
    private static final class SingletonHolder {
        private static AdManagerImpl INSTANCE = new AdManagerImpl();
    }

    public static AdManagerImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
