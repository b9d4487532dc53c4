package com.pelridex.sdk.ad.video;

import android.view.animation.Animation;

/** 颤动动画结束后延时再次播放。 */
final class RewardVideoActivity$11 implements Animation.AnimationListener {
    final /* synthetic */ RewardVideoActivity activity;

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Waits 3000 ms, then MSG_WOBBLE restarts the animation, repeating until onDestroy removes
        // pending messages.
        activity.handler.sendEmptyMessageDelayed(RewardVideoActivity.MSG_WOBBLE, 3000);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    RewardVideoActivity$11(RewardVideoActivity activity) {
        this.activity = activity;
    }
}
