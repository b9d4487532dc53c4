/*
 * A loaded reward video ad that the host gives listeners to and then shows. RewardVideoAdListener
 * reports whether the load worked, and InteractionListener reports the show, click, close, reward
 * check and video end.
 */
package com.pelridex.sdk;

import android.app.Activity;

/** A loaded reward video ad. */
public interface WNRewardVideoAd {
    void setInteractionListener(InteractionListener listener);

    void setDownloadListener(WNAdDownloadListener listener);

    /** Opens the full-screen player for this ad. */
    void showRewardVideoAd(Activity activity);

    interface RewardVideoAdListener {
        void onLoad(WNRewardVideoAd ad);

        void onError(int code, String message);
    }

    interface InteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean verified, int amount, String name);

        void onVideoComplete();
    }
}
