package com.pelridex.sdk.ad.video;

import android.view.View;

import com.pelridex.sdk.ad.tracker.AdTracker;

/** 关闭。 */
final class RewardVideoActivity$2 implements View.OnClickListener {
    final /* synthetic */ RewardVideoActivity activity;

    RewardVideoActivity$2(RewardVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Reports the close before finishing; a tracking exception is caught, so the page still
     * closes.
     */
    public final void onClick(View view) {
        try {
            AdTracker.trackClose(this.activity.adEntry);
        } catch (Exception e) {
        }
        this.activity.finish();
    }
}
