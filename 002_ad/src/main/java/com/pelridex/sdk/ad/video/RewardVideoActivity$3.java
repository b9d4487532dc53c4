package com.pelridex.sdk.ad.video;

import android.view.View;

import com.pelridex.sdk.ad.RewardVideoAdHelper;

/** 查看详情 */
final class RewardVideoActivity$3 implements View.OnClickListener {
    final /* synthetic */ RewardVideoActivity activity;

    RewardVideoActivity$3(RewardVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * The host hears onAdClick first. Source 1 marks the cover, and the bottom bar's action view
     * is passed as the click view.
     */
    public final void onClick(View view) {
        if (this.activity.interactionListener != null) {
            this.activity.interactionListener.onAdClick();
        }
        RewardVideoAdHelper.handleAdClick(this.activity.bottomBarAction, this.activity.adEntry, 1, this.activity.downloadListener);
    }
}
