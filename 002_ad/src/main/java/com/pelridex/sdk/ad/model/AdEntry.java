package com.pelridex.sdk.ad.model;

import android.app.Activity;

import com.pelridex.sdk.WNAdDownloadListener;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.RewardVideoAdHelper;

import java.io.Serializable;

/**
 * A loaded ad as the host holds it and as the player finds it in the cache. The host's listeners
 * stay in this process and are not serialized.
 */
public class AdEntry implements WNRewardVideoAd, Serializable {
    public AdData adData;
    private transient InteractionListener interactionListener;
    private transient WNAdDownloadListener downloadListener;

    /** The cache key the player is opened with. */
    public String getId() {
        return adData.uuid;
    }

    public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    public WNAdDownloadListener getDownloadListener() {
        return downloadListener;
    }

    @Override
    public void setInteractionListener(InteractionListener listener) {
        this.interactionListener = listener;
    }

    @Override
    public void setDownloadListener(WNAdDownloadListener listener) {
        this.downloadListener = listener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        RewardVideoAdHelper.openRewardVideoActivity(activity, adData.orientation, getId());
    }
}
