/*
 * Handles a tap on the skip button of the portrait reward video screen: it halts playback and the
 * countdown, then asks for confirmation in a ConfirmDialog. Confirming ends the video as rewarded,
 * shows the end cover and reports the skip. Cancelling restarts playback and the countdown. The
 * listener works only through the activity's package-visible fields, and the jumping flag it sets
 * keeps onPause and onResume from driving the player while the dialog is open.
 */
package com.pelridex.sdk.ad.video;

import android.view.View;

import com.pelridex.sdk.R;
import com.pelridex.sdk.ad.dialog.ConfirmDialog;
import com.pelridex.sdk.ad.tracker.AdTracker;

/** 跳过。 */
final class JumpClickListener implements View.OnClickListener {
    final RewardVideoActivity activity;

    JumpClickListener(RewardVideoActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        if (this.activity.videoView != null) {
            // State 3 is paused in place, the same value onPause pauses rather than stops. Any
            // other state releases the player, and a later cancel restarts it with start().
            if (this.activity.videoView.getCurrentState() == 3) {
                try {
                    this.activity.videoView.pause();
                } catch (Exception e) {
                }
                if (this.activity.countDownTimer != null) {
                    this.activity.countDownTimer.pause();
                }
            } else {
                try {
                    this.activity.videoView.release();
                } catch (Exception e) {
                }
                if (this.activity.countDownTimer != null) {
                    this.activity.countDownTimer.pause();
                }
            }
        }
        this.activity.jumping = true;
        ConfirmDialog.show(this.activity, this.activity.getString(R.string.ad_video_jump_hint), this.activity.getString(R.string.ad_video_jump_cancel), this.activity.getString(R.string.ad_video_jump_confirm), new ConfirmDialog.ConfirmListener() {
            @Override
            public final void onConfirm() {
                try {
                    JumpClickListener.this.activity.videoView.release();
                } catch (Exception e) {
                }
                if (JumpClickListener.this.activity.countDownTimer != null) {
                    JumpClickListener.this.activity.countDownTimer.cancel();
                }
                // Setting rewarded before showEndCover stops the completion and countdown-finish
                // callbacks from running their reward path later. This path itself calls no
                // onRewardVerify and reports trackJump instead.
                JumpClickListener.this.activity.rewarded = true;
                JumpClickListener.this.activity.jumping = false;
                // 出现结束终屏
                JumpClickListener.this.activity.showEndCover();

                AdTracker.trackJump(JumpClickListener.this.activity.adData);
            }

            @Override
            public final void onCancel() {
                if (JumpClickListener.this.activity.videoView != null) {
                    // State 4 resumes in place. Any other state, such as after the release in
                    // onClick, resumes the countdown first and then restarts the player through
                    // start().
                    if (JumpClickListener.this.activity.videoView.getCurrentState() == 4) {
                        try {
                            JumpClickListener.this.activity.videoView.resume();
                        } catch (Exception e) {
                        }
                        if (JumpClickListener.this.activity.countDownTimer != null) {
                            JumpClickListener.this.activity.countDownTimer.resume();
                        }
                    } else {
                        if (JumpClickListener.this.activity.countDownTimer != null) {
                            JumpClickListener.this.activity.countDownTimer.resume();
                        }

                        try {
                            JumpClickListener.this.activity.videoView.start();
                        } catch (Exception e) {
                        }
                    }
                }
                JumpClickListener.this.activity.jumping = false;
            }
        });
    }
}
