package com.pelridex.sdk.ad.video;

import android.view.View;

import com.pelridex.sdk.R;
import com.pelridex.sdk.ad.dialog.ConfirmDialog;
import com.pelridex.sdk.ad.tracker.AdTracker;

/** 跳过。 */
final class RewardVideoActivity$4 implements View.OnClickListener {
    final /* synthetic */ RewardVideoActivity activity;

    RewardVideoActivity$4(RewardVideoActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        // Pauses the video and the timer while the confirm dialog is shown. If the video is not
        // playing, the player is released instead, and onCancel later restarts it with start.
        if (this.activity.videoView != null) {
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
                } catch (Exception e2) {
                }
                if (this.activity.countDownTimer != null) {
                    this.activity.countDownTimer.pause();
                }
            }
        }
        // Set before the dialog opens so onPause and onResume leave playback to these callbacks.
        this.activity.jumping = true;
        ConfirmDialog.show(this.activity, this.activity.getString(R.string.ad_video_jump_hint), this.activity.getString(R.string.ad_video_jump_cancel), this.activity.getString(R.string.ad_video_jump_confirm), new ConfirmDialog.ConfirmListener() {
            @Override
            public final void onConfirm() {
                try {
                    RewardVideoActivity$4.this.activity.videoView.release();
                } catch (Exception e) {
                }
                if (RewardVideoActivity$4.this.activity.countDownTimer != null) {
                    RewardVideoActivity$4.this.activity.countDownTimer.cancel();
                }
                // Setting rewarded stops any later completion, countdown finish or resume from
                // acting. No onRewardVerify is sent on this path.
                RewardVideoActivity$4.this.activity.rewarded = true;
                RewardVideoActivity$4.this.activity.jumping = false;
                // 出现结束终屏
                RewardVideoActivity$4.this.activity.showEndCover();

                AdTracker.trackJump(RewardVideoActivity$4.this.activity.adEntry);
            }

            @Override
            public final void onCancel() {
                // Cancel works like onResume: a paused player resumes, anything else restarts via
                // start, and the timer resumes in both cases.
                if (RewardVideoActivity$4.this.activity.videoView != null) {
                    if (RewardVideoActivity$4.this.activity.videoView.getCurrentState() == 4) {
                        try {
                            RewardVideoActivity$4.this.activity.videoView.resume();
                        } catch (Exception e) {
                        }
                        if (RewardVideoActivity$4.this.activity.countDownTimer != null) {
                            RewardVideoActivity$4.this.activity.countDownTimer.resume();
                        }
                    } else {
                        if (RewardVideoActivity$4.this.activity.countDownTimer != null) {
                            RewardVideoActivity$4.this.activity.countDownTimer.resume();
                        }

                        try {
                            RewardVideoActivity$4.this.activity.videoView.start();
                        } catch (Exception e2) {
                        }
                    }
                }
                RewardVideoActivity$4.this.activity.jumping = false;
            }
        });
    }
}
