package com.pelridex.sdk.ad.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelridex.sdk.R;
import com.pelridex.sdk.WNAdDownloadListener;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.RewardVideoAdHelper;
import com.pelridex.sdk.ad.model.AdData;
import com.pelridex.sdk.ad.model.AdEntry;
import com.pelridex.sdk.ad.widget.AdCountDownTimer;
import com.pelridex.sdk.ad.widget.ConfirmDialog;
import com.pelridex.sdk.ad.tracker.AdTracker;
import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.utils.MessageHandler;

import java.io.File;

/**
 * Full-screen landscape player for a cached reward video ad. During playback it shows a countdown,
 * mute and skip controls and a clickable bottom bar. Once the video completes, the countdown ends
 * or the user confirms the skip, it replaces these with a cover carrying a call to action and a
 * close button. Show, click, reward, completion and close are reported to the host's interaction
 * listener and to AdTracker.
 */
public class RewardVideoLandscapeActivity extends Activity implements MessageHandler.HandlerCallback {
    UniversalVideoView videoView;
    ProgressBar loadingBar;
    TextView countdownText;
    ImageView muteButton;
    View bottomBar;
    private View bottomAppView;
    private View bottomInfoView;
    TextView bottomActionText;
    ImageView coverImage;
    RelativeLayout coverLayout;
    View coverAppView;
    View coverInfoView;
    TextView coverActionText;
    View closeWrapper;
    View closeButton;
    View jumpView;
    AdCountDownTimer countDownTimer;
    Animation wobbleAnimation;

    /**
     * Set once the countdown has been started in onPrepared.
     */
    boolean prepared;
    /**
     * Set by whichever of completion, countdown end or skip confirm runs first. After that,
     * onPause and onResume leave playback alone.
     */
    boolean completed;
    /**
     * True while the skip dialog is open. onPause and onResume then leave playback and the timer
     * alone.
     */
    boolean jumpDialogShown;
    boolean muted;
    /**
     * Time of the last onResume or onPause. It is 0 before the first resume and after finish().
     */
    private long lastResumeTime = 0;

    private boolean shownTracked;
    boolean coverTracked;
    final MessageHandler handler = new MessageHandler(this);

    WNRewardVideoAd.InteractionListener interactionListener;
    WNAdDownloadListener downloadListener;
    AdData adData;

    // 201: the video did not load in time; 2012: replay the wobble animation on the cover button
    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 201) {
            AdTracker.trackEvent(adData, 60012, "视频加载超时");
            Toast.makeText(this, getString(R.string.ad_video_timeout), Toast.LENGTH_LONG).show();
            // finish() also reports onAdClose to the host.
            finish();
        } else if (msg.what == 2012) {
            if (coverActionText != null && wobbleAnimation != null) {
                coverActionText.startAnimation(wobbleAnimation);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the ad show over the lock screen and turn the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.ad_activity_land_reward_video);

        // The ad is looked up by the index passed in the intent extra ad_cache_index.
        AdEntry ad = RewardVideoAdHelper.takeCachedAd(getIntent().getStringExtra("ad_cache_index"));
        // A missing or invalid ad closes the activity before any view, listener or tracking is set
        // up.
        if (ad == null || !RewardVideoAdHelper.isValidAd(ad.adData)) {
            finish();
            return;
        }
        // Only the first creative item is read anywhere in this class.
        adData = ad.adData;
        interactionListener = ad.getInteractionListener();
        downloadListener = ad.getDownloadListener();
        // Converts seconds from the first creative item to milliseconds, truncating any fraction.
        // A value of 2.5 gives 2500 ms.
        final long loadTime = (long) (adData.creative.items.get(0).timeoutSeconds * 1000.0);

        final RewardVideoLandscapeActivity activity = this;

        videoView = (UniversalVideoView) findViewById(R.id.reward_ad_video);
        loadingBar = (ProgressBar) findViewById(R.id.reward_ad_loading);
        // Shows the spinner only if playback has not started within one second. onPrepared cancels
        // this if it comes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // state 3: playing
                if (activity.videoView.getCurrentState() != 3) {
                    activity.loadingBar.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

        // Rounded up to whole seconds, so the countdown never ends before the creative's length. A
        // duration of 15.2 s gives 16, and the timer below runs 16000 ms.
        final int duration = (int) (Math.ceil(activity.adData.creative.items.get(0).durationSeconds));

        activity.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Clears both the one-second loading-bar runnable and the 201 load-timeout
                // message. onPrepared runs on the main thread after onCreate has returned, so the
                // timeout queued at the end of onCreate is already pending when this runs. The
                // 2012 wobble messages are queued only after the cover is built, so none are
                // pending at this point during normal playback.
                handler.removeCallbacksAndMessages(null);

                if (activity.loadingBar.getVisibility() == View.VISIBLE) {
                    activity.loadingBar.setVisibility(View.GONE);
                }

                // The countdown starts with playback, not when the activity is created. prepared
                // records that it has started, so onResume may resume it.
                if (activity.countDownTimer != null) {
                    activity.countDownTimer.start();
                    activity.prepared = true;
                }

                if (activity.muted) {
                    activity.muteButton.setImageResource(R.mipmap.ad_video_mute_off);
                } else {
                    activity.muteButton.setImageResource(R.mipmap.ad_video_mute_on);
                }
            }
        });

        activity.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion can arrive after finish() from the close, error or timeout paths.
                // Once finishing, this produces no cover, no reward and no tracking, and it does
                // not touch fields cleared in onDestroy.
                if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                    return;
                }
                // completed is shared with the timer's onFinish and the skip confirm. The first of
                // them to run shows the cover and, except on skip, grants the reward, so the
                // reward is reported at most once.
                if (!activity.completed) {
                    activity.completed = true;
                    if (activity.coverImage != null) {
                        activity.coverImage.setVisibility(View.VISIBLE);
                    }

                    // The cover is built lazily and only once. Its views are looked up the first
                    // time the video ends.
                    if (activity.coverLayout == null) {
                        int templateType = activity.adData.templateType;
                        activity.coverLayout = (RelativeLayout) activity.findViewById(R.id.reward_ad_cover);
                        activity.coverAppView = activity.coverLayout.findViewById(R.id.reward_ad_cover_app);
                        activity.coverInfoView = activity.coverLayout.findViewById(R.id.reward_ad_cover_info);
                        activity.coverActionText = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_action);

                        // Cover impression event 1 is sent at most once per activity.
                        if (!activity.coverTracked) {
                            AdTracker.trackEvent(activity.adData, 1);
                            activity.coverTracked = true;
                        }

                        // Template 5 shows app details with an icon, star score and comment count.
                        // Templates 9 to 12 show a fixed platform icon with the account number and
                        // title. Any other value falls back to the text info view.
                        if (templateType == 5) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            String appIconUrl = activity.adData.creative.items.get(0).appIconUrl;
                            // An empty or null icon URL hides the icon instead of loading nothing.
                            if (TextUtils.isEmpty(appIconUrl)) {
                                appIcon.setVisibility(View.GONE);
                            } else {
                                HttpUtil.loadImage(appIconUrl, new File(activity.getApplicationContext().getCacheDir(), "ad_cache"), appIcon);
                            }

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.adData.creative.app.name);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            // The score is truncated to int before the star icon is picked, so 4.7
                            // uses the icon for 4.
                            appScore.setImageResource(RewardVideoAdHelper.getStarIconRes((int) activity.adData.creative.items.get(0).score));
                            appScore.setVisibility(View.VISIBLE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(String.format(activity.getString(R.string.ad_comment_number), activity.adData.creative.items.get(0).commentCount));

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.free_download);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_download_select_bg);
                        } else if (templateType == 9) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            appIcon.setImageResource(R.mipmap.ad_video_app_wechat);

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.getResources().getString(R.string.ad_video_wechat_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setVisibility(View.GONE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(activity.adData.creative.items.get(0).title);

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.add_now);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
                        } else if (templateType == 10) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            appIcon.setImageResource(R.mipmap.ad_video_app_alipay);

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.getResources().getString(R.string.ad_video_alipay_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setVisibility(View.GONE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(activity.adData.creative.items.get(0).title);

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.follow_now);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_alipay_select_bg);
                        } else if (templateType == 11) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            appIcon.setImageResource(R.mipmap.ad_video_app_qq);

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.getResources().getString(R.string.ad_video_qq_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setVisibility(View.GONE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(activity.adData.creative.items.get(0).title);

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.inquire_now);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_qq_select_bg);
                        } else if (templateType == 12) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            appIcon.setImageResource(R.mipmap.ad_video_app_wechat);

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.getResources().getString(R.string.ad_video_wepub_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setVisibility(View.GONE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(activity.adData.creative.items.get(0).title);

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.follow_now);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
                        } else {
                            activity.coverAppView.setVisibility(View.GONE);
                            activity.coverInfoView.setVisibility(View.VISIBLE);

                            TextView detail = (TextView) activity.coverInfoView.findViewById(R.id.reward_ad_cover_info_detail);
                            // Falls back to content when the title is null or empty.
                            if (!TextUtils.isEmpty(activity.adData.creative.items.get(0).title)) {
                                detail.setText(activity.adData.creative.items.get(0).title);
                            } else {
                                detail.setText(activity.adData.creative.items.get(0).content);
                            }

                            activity.coverActionText.setText(R.string.view_detail);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_download_select_bg);
                        }

                        activity.wobbleAnimation = AnimationUtils.loadAnimation(activity, R.anim.wobble);
                        activity.wobbleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The wobble repeats itself. Each run ends by queuing 2012 three
                                // seconds later, and handleMessage then starts the animation
                                // again. The button wobbles about every three seconds plus the
                                // animation length until onDestroy clears the handler.
                                activity.handler.sendEmptyMessageDelayed(2012, 3000);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        activity.coverActionText.startAnimation(activity.wobbleAnimation);
                        activity.closeWrapper = activity.findViewById(R.id.reward_ad_close_wrapper);

                        // Setting a listener makes the wrapper clickable, so taps on it are
                        // consumed here instead of passing to views behind it.
                        activity.closeWrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                        activity.closeButton = activity.findViewById(R.id.reward_ad_close);
                        activity.closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A failure in close tracking must not stop the activity from
                                // closing.
                                try {
                                    AdTracker.trackClose(activity.adData);
                                } catch (Exception e) {

                                }
                                activity.finish();
                            }
                        });

                        activity.coverLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener is notified before the click is handled. The cover
                                // reports click source 1 to handleAdClick, while the bottom bar
                                // uses 0.
                                if (activity.interactionListener != null) {
                                    activity.interactionListener.onAdClick();
                                }
                                RewardVideoAdHelper.handleAdClick(activity.bottomActionText, activity.adData, 1, activity.downloadListener);
                            }
                        });
                    }

                    // The playback controls are hidden only in the same step that switches the
                    // cover from GONE to visible.
                    if (activity.coverLayout != null && activity.coverLayout.getVisibility() == View.GONE) {
                        activity.countdownText.setVisibility(View.GONE);
                        activity.muteButton.setVisibility(View.GONE);
                        activity.bottomBar.setVisibility(View.GONE);
                        activity.coverLayout.setVisibility(View.VISIBLE);
                    }

                    // The reward is reported with the arguments true, 0 and an empty string,
                    // always before onVideoComplete.
                    if (activity.interactionListener != null) {
                        activity.interactionListener.onRewardVerify(true, 0, "");
                        activity.interactionListener.onVideoComplete();
                    }

                    AdTracker.trackComplete(activity.adData);
                    AdTracker.trackReward(activity.adData);
                }

            }
        });
        activity.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // The spinner is hidden even when the activity is already finishing.
                if (activity.loadingBar.getVisibility() == View.VISIBLE) {
                    activity.loadingBar.setVisibility(View.GONE);
                }
                // Only an error on a live activity tracks event 60009 and finishes. An error after
                // finish() does nothing more, so onAdClose is not reported twice from here.
                if (!activity.isFinishing() && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                    AdTracker.trackEvent(activity.adData, 60009, "reward video(landscape) play error: " + i + " " + i1);
                    Log.e("LAD_LOG", "reward video(landscape) play error: " + i + " " + i1);
                    activity.finish();
                }
                // Returning false reports the error as unhandled to the player. If the player then
                // reports completion, onCompletion returns early because finish() has already been
                // called.
                return false;
            }
        });
        // The video path comes from HttpUtil.getCachePath for the item's video URL under ad_cache.
        // The cover image below uses the same directory.
        File cacheDir = new File(activity.getApplication().getCacheDir(), "ad_cache");
        String videoUrl = HttpUtil.getCachePath(cacheDir, activity.adData.creative.items.get(0).videoUrl);
        activity.videoView.setVideoPath(videoUrl);
        activity.videoView.requestFocus();
        activity.videoView.setAdInfo(activity.adData.adId, activity.adData.adPosition, activity.adData.adType);
        // countdownText is read unguarded by the timer and the cover code. It is set here, before
        // onPrepared can start the timer.
        activity.countdownText = (TextView) activity.findViewById(R.id.reward_ad_countdown);
        activity.countdownText.setVisibility(View.VISIBLE);

        // The countdown lasts duration whole seconds. If the countdown ends first, onFinish grants
        // the reward and stops the video. If the video ends first, onCompletion does the same. The
        // completed flag lets only the first of them through.
        activity.countDownTimer = new AdCountDownTimer(duration * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks after finish() are ignored, so countdownText is not updated on a closing
                // activity.
                if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                    return;
                }
                String countDown = String.format(activity.getString(R.string.red_packet_dialog_timer), (millisUntilFinished / 1000));
                activity.countdownText.setText(countDown);
                // The skip target is a whole number of remaining seconds. With duration 16 and
                // hintOffsetMillis 5000, the target is 16 - 5 = 11, so the skip button appears on
                // the tick where 11 whole seconds remain. The offset is truncated to whole
                // seconds, so 5900 behaves like 5000. A value of 0 or below never shows the
                // button.
                int hintOffsetMillis = activity.adData.creative.items.get(0).hintOffsetMillis;
                // Show the skip button once the configured offset has elapsed
                if (hintOffsetMillis > 0 && (millisUntilFinished / 1000) == duration - hintOffsetMillis / 1000) {
                    // Several ticks in the matching second each post this again. Setting the same
                    // listener and VISIBLE a second time changes nothing.
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.jumpView != null) {
                                activity.jumpView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (activity.videoView != null) {
                                            // A playing video is paused so that cancel can
                                            // continue it from the same point. In any other state
                                            // it is stopped, and onCancel restarts it with
                                            // startPlay. The timer is paused in both cases.
                                            if (activity.videoView.getCurrentState() == 3) {
                                                try {
                                                    activity.videoView.pausePlay();
                                                } catch (Exception e) {

                                                }
                                                if (activity.countDownTimer != null) {
                                                    activity.countDownTimer.pause();
                                                }
                                            } else {
                                                try {
                                                    activity.videoView.stopPlay();
                                                } catch (Exception e) {

                                                }
                                                if (activity.countDownTimer != null) {
                                                    activity.countDownTimer.pause();
                                                }
                                            }
                                        }
                                        // Set before the dialog opens, so onPause and onResume
                                        // leave playback and the timer alone while the dialog
                                        // decides. Both dialog callbacks clear it again.
                                        activity.jumpDialogShown = true;

                                        ConfirmDialog.show(activity, activity.getString(R.string.ad_video_jump_hint), activity.getString(R.string.ad_video_jump_confirm), activity.getString(R.string.ad_video_jump_cancel),
                                                new ConfirmDialog.ConfirmListener() {
                                                    @Override
                                                    public void onConfirm() {
                                                        try {
                                                            activity.videoView.stopPlay();
                                                        } catch (Exception e) {

                                                        }
                                                        if (activity.countDownTimer != null) {
                                                            // Cancelled rather than paused, so the timer's
                                                            // onFinish cannot fire later under the cover.
                                                            activity.countDownTimer.cancel();
                                                        }

                                                        // Setting completed here keeps onCompletion and the
                                                        // timer's onFinish from running their reward path.
                                                        // The skip path reports only trackJump:
                                                        // onRewardVerify, onVideoComplete, trackComplete and
                                                        // trackReward are not called.
                                                        activity.completed = true;

                                                        activity.jumpDialogShown = false;
                                                        if (activity.coverImage != null) {
                                                            activity.coverImage.setVisibility(View.VISIBLE);
                                                        }

                                                        // This is the same cover construction as in
                                                        // onCompletion and onFinish. Whichever of the three
                                                        // runs first builds it, and the null check keeps it
                                                        // from being built twice.
                                                        if (activity.coverLayout == null) {
                                                            int templateType = activity.adData.templateType;
                                                            activity.coverLayout = (RelativeLayout) activity.findViewById(R.id.reward_ad_cover);
                                                            activity.coverAppView = activity.coverLayout.findViewById(R.id.reward_ad_cover_app);
                                                            activity.coverInfoView = activity.coverLayout.findViewById(R.id.reward_ad_cover_info);
                                                            activity.coverActionText = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_action);

                                                            if (!activity.coverTracked) {
                                                                AdTracker.trackEvent(activity.adData, 1);
                                                                activity.coverTracked = true;
                                                            }

                                                            if (templateType == 5) {
                                                                ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                                                                String appIconUrl = activity.adData.creative.items.get(0).appIconUrl;
                                                                if (TextUtils.isEmpty(appIconUrl)) {
                                                                    appIcon.setVisibility(View.GONE);
                                                                } else {
                                                                    HttpUtil.loadImage(appIconUrl, new File(activity.getApplicationContext().getCacheDir(), "ad_cache"), appIcon);
                                                                }

                                                                TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                                                                appName.setText(activity.adData.creative.app.name);

                                                                ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                                                                appScore.setImageResource(RewardVideoAdHelper.getStarIconRes((int) activity.adData.creative.items.get(0).score));
                                                                appScore.setVisibility(View.VISIBLE);

                                                                TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                                                                appComment.setText(String.format(activity.getString(R.string.ad_comment_number), activity.adData.creative.items.get(0).commentCount));

                                                                activity.coverAppView.setVisibility(View.VISIBLE);

                                                                activity.coverActionText.setText(R.string.free_download);
                                                                activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_download_select_bg);
                                                            } else if (templateType == 9) {
                                                                ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                                                                appIcon.setImageResource(R.mipmap.ad_video_app_wechat);

                                                                TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                                                                appName.setText(activity.getResources().getString(R.string.ad_video_wechat_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                                                                ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                                                                appScore.setVisibility(View.GONE);

                                                                TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                                                                appComment.setText(activity.adData.creative.items.get(0).title);

                                                                activity.coverAppView.setVisibility(View.VISIBLE);

                                                                activity.coverActionText.setText(R.string.add_now);
                                                                activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
                                                            } else if (templateType == 10) {
                                                                ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                                                                appIcon.setImageResource(R.mipmap.ad_video_app_alipay);

                                                                TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                                                                appName.setText(activity.getResources().getString(R.string.ad_video_alipay_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                                                                ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                                                                appScore.setVisibility(View.GONE);

                                                                TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                                                                appComment.setText(activity.adData.creative.items.get(0).title);

                                                                activity.coverAppView.setVisibility(View.VISIBLE);

                                                                activity.coverActionText.setText(R.string.follow_now);
                                                                activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_alipay_select_bg);
                                                            } else if (templateType == 11) {
                                                                ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                                                                appIcon.setImageResource(R.mipmap.ad_video_app_qq);

                                                                TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                                                                appName.setText(activity.getResources().getString(R.string.ad_video_qq_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                                                                ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                                                                appScore.setVisibility(View.GONE);

                                                                TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                                                                appComment.setText(activity.adData.creative.items.get(0).title);

                                                                activity.coverAppView.setVisibility(View.VISIBLE);

                                                                activity.coverActionText.setText(R.string.inquire_now);
                                                                activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_qq_select_bg);
                                                            } else if (templateType == 12) {
                                                                ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                                                                appIcon.setImageResource(R.mipmap.ad_video_app_wechat);

                                                                TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                                                                appName.setText(activity.getResources().getString(R.string.ad_video_wepub_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                                                                ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                                                                appScore.setVisibility(View.GONE);

                                                                TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                                                                appComment.setText(activity.adData.creative.items.get(0).title);


                                                                activity.coverAppView.setVisibility(View.VISIBLE);

                                                                activity.coverActionText.setText(R.string.follow_now);
                                                                activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
                                                            } else {
                                                                activity.coverAppView.setVisibility(View.GONE);
                                                                activity.coverInfoView.setVisibility(View.VISIBLE);

                                                                TextView detail = (TextView) activity.coverInfoView.findViewById(R.id.reward_ad_cover_info_detail);
                                                                if (!TextUtils.isEmpty(activity.adData.creative.items.get(0).title)) {
                                                                    detail.setText(activity.adData.creative.items.get(0).title);
                                                                } else {
                                                                    detail.setText(activity.adData.creative.items.get(0).content);
                                                                }

                                                                activity.coverActionText.setText(R.string.view_detail);
                                                                activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_download_select_bg);
                                                            }

                                                            activity.wobbleAnimation = AnimationUtils.loadAnimation(activity, R.anim.wobble);
                                                            activity.wobbleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                                @Override
                                                                public void onAnimationStart(Animation animation) {

                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animation animation) {
                                                                    activity.handler.sendEmptyMessageDelayed(2012, 3000);
                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animation animation) {

                                                                }
                                                            });
                                                            activity.coverActionText.startAnimation(activity.wobbleAnimation);

                                                            activity.closeWrapper = activity.findViewById(R.id.reward_ad_close_wrapper);
                                                            activity.closeWrapper.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {

                                                                }
                                                            });
                                                            activity.closeButton = activity.findViewById(R.id.reward_ad_close);
                                                            activity.closeButton.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    try {
                                                                        AdTracker.trackClose(activity.adData);
                                                                    } catch (Exception e) {

                                                                    }
                                                                    activity.finish();
                                                                }
                                                            });

                                                            activity.coverLayout.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    if (activity.interactionListener != null) {
                                                                        activity.interactionListener.onAdClick();
                                                                    }

                                                                    RewardVideoAdHelper.handleAdClick(activity.bottomActionText, activity.adData, 1, activity.downloadListener);
                                                                }
                                                            });
                                                        }

                                                        if (activity.coverLayout != null && activity.coverLayout.getVisibility() == View.GONE) {
                                                            activity.countdownText.setVisibility(View.GONE);
                                                            activity.muteButton.setVisibility(View.GONE);
                                                            activity.bottomBar.setVisibility(View.GONE);
                                                            activity.coverLayout.setVisibility(View.VISIBLE);
                                                        }
                                                        AdTracker.trackJump(activity.adData);
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        if (activity.videoView != null) {
                                                            // state 4: paused
                                                            if (activity.videoView.getCurrentState() == 4) {
                                                                try {
                                                                    activity.videoView.resumePlay();
                                                                } catch (Exception e) {

                                                                }
                                                                if (activity.countDownTimer != null) {
                                                                    activity.countDownTimer.resume();
                                                                }
                                                            } else {
                                                                // Here the video was stopped by the skip click
                                                                // rather than paused, so playback restarts with
                                                                // startPlay after the timer is resumed.
                                                                if (activity.countDownTimer != null) {
                                                                    activity.countDownTimer.resume();
                                                                }
                                                                try {
                                                                    activity.videoView.startPlay();
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        }
                                                        // Cleared only after playback is restored, so from
                                                        // here on onPause handles pausing again.
                                                        activity.jumpDialogShown = false;
                                                    }
                                                });
                                    }
                                });
                                activity.jumpView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                // Same guard as in onCompletion: a timer that ends after finish() produces no
                // cover and no reward.
                if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                    return;
                }
                if (!activity.completed) {
                    activity.completed = true;
                    if (activity.coverImage != null) {
                        activity.coverImage.setVisibility(View.VISIBLE);
                    }

                    if (activity.coverLayout == null) {
                        int templateType = activity.adData.templateType;
                        activity.coverLayout = (RelativeLayout) activity.findViewById(R.id.reward_ad_cover);
                        activity.coverAppView = activity.coverLayout.findViewById(R.id.reward_ad_cover_app);
                        activity.coverInfoView = activity.coverLayout.findViewById(R.id.reward_ad_cover_info);
                        activity.coverActionText = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_action);

                        if (!activity.coverTracked) {
                            AdTracker.trackEvent(activity.adData, 1);
                            activity.coverTracked = true;
                        }

                        if (templateType == 5) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            String appIconUrl = activity.adData.creative.items.get(0).appIconUrl;
                            if (TextUtils.isEmpty(appIconUrl)) {
                                appIcon.setVisibility(View.GONE);
                            } else {
                                HttpUtil.loadImage(appIconUrl, new File(activity.getApplicationContext().getCacheDir(), "ad_cache"), appIcon);
                            }

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.adData.creative.app.name);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setImageResource(RewardVideoAdHelper.getStarIconRes((int) activity.adData.creative.items.get(0).score));
                            appScore.setVisibility(View.VISIBLE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(String.format(activity.getString(R.string.ad_comment_number), activity.adData.creative.items.get(0).commentCount));

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.free_download);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_download_select_bg);
                        } else if (templateType == 9) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            appIcon.setImageResource(R.mipmap.ad_video_app_wechat);

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.getResources().getString(R.string.ad_video_wechat_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setVisibility(View.GONE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(activity.adData.creative.items.get(0).title);

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.add_now);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
                        } else if (templateType == 10) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            appIcon.setImageResource(R.mipmap.ad_video_app_alipay);

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.getResources().getString(R.string.ad_video_alipay_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setVisibility(View.GONE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(activity.adData.creative.items.get(0).title);

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.follow_now);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_alipay_select_bg);
                        } else if (templateType == 11) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            appIcon.setImageResource(R.mipmap.ad_video_app_qq);

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.getResources().getString(R.string.ad_video_qq_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setVisibility(View.GONE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(activity.adData.creative.items.get(0).title);

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.inquire_now);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_qq_select_bg);
                        } else if (templateType == 12) {
                            ImageView appIcon = (ImageView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                            appIcon.setImageResource(R.mipmap.ad_video_app_wechat);

                            TextView appName = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                            appName.setText(activity.getResources().getString(R.string.ad_video_wepub_number) + " " + activity.adData.creative.items.get(0).accountNumber);

                            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_cover_app_score);
                            appScore.setVisibility(View.GONE);

                            TextView appComment = (TextView) activity.coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                            appComment.setText(activity.adData.creative.items.get(0).title);

                            activity.coverAppView.setVisibility(View.VISIBLE);

                            activity.coverActionText.setText(R.string.follow_now);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
                        } else {
                            activity.coverAppView.setVisibility(View.GONE);
                            activity.coverInfoView.setVisibility(View.VISIBLE);

                            TextView detail = (TextView) activity.coverInfoView.findViewById(R.id.reward_ad_cover_info_detail);
                            if (!TextUtils.isEmpty(activity.adData.creative.items.get(0).title)) {
                                detail.setText(activity.adData.creative.items.get(0).title);
                            } else {
                                detail.setText(activity.adData.creative.items.get(0).content);
                            }

                            activity.coverActionText.setText(R.string.view_detail);
                            activity.coverActionText.setBackgroundResource(R.drawable.ad_btn_download_select_bg);
                        }

                        activity.wobbleAnimation = AnimationUtils.loadAnimation(activity, R.anim.wobble);
                        activity.wobbleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                activity.handler.sendEmptyMessageDelayed(2012, 3000);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        activity.coverActionText.startAnimation(activity.wobbleAnimation);
                        activity.closeWrapper = activity.findViewById(R.id.reward_ad_close_wrapper);

                        activity.closeWrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        activity.closeButton = activity.findViewById(R.id.reward_ad_close);
                        activity.closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    AdTracker.trackClose(activity.adData);
                                } catch (Exception e) {

                                }
                                activity.finish();
                            }
                        });

                        activity.coverLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity.interactionListener != null) {
                                    activity.interactionListener.onAdClick();
                                }
                                RewardVideoAdHelper.handleAdClick(activity.bottomActionText, activity.adData, 1, activity.downloadListener);
                            }
                        });
                    }

                    if (activity.coverLayout != null && activity.coverLayout.getVisibility() == View.GONE) {
                        activity.countdownText.setVisibility(View.GONE);
                        activity.muteButton.setVisibility(View.GONE);
                        activity.bottomBar.setVisibility(View.GONE);
                        activity.coverLayout.setVisibility(View.VISIBLE);
                    }

                    if (activity.interactionListener != null) {
                        activity.interactionListener.onRewardVerify(true, 0, "");
                        activity.interactionListener.onVideoComplete();
                    }

                    AdTracker.trackComplete(activity.adData);

                    AdTracker.trackReward(activity.adData);

                    // Stops playback in case the timer ends while the video is still running, so
                    // the video does not keep playing under the cover.
                    try {
                        activity.videoView.stopPlay();
                    } catch (Exception e) {

                    }
                }
            }
        };

        activity.muteButton = (ImageView) activity.findViewById(R.id.reward_ad_mute);
        activity.muteButton.setImageResource(activity.muted ? R.mipmap.ad_video_mute_on : R.mipmap.ad_video_mute_off);
        activity.muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles both channels between full volume and silence. Player exceptions are
                // ignored, so the flag and icon change even if the volume call fails.
                float volume;
                if (activity.muted) {
                    volume = 1;
                    activity.muted = false;
                    activity.muteButton.setImageResource(R.mipmap.ad_video_mute_on);
                } else {
                    volume = 0;
                    activity.muted = true;
                    activity.muteButton.setImageResource(R.mipmap.ad_video_mute_off);
                }
                try {
                    activity.videoView.setPlayVolume(volume, volume);
                } catch (Exception e) {

                }
            }
        });

        int templateType = activity.adData.templateType;
        activity.bottomBar = activity.findViewById(R.id.reward_ad_bottom_bar);
        activity.bottomAppView = activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app);
        activity.bottomInfoView = activity.bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info);
        activity.bottomActionText = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_action);
        // The show event 0 is sent at most once.
        if (!activity.shownTracked) {
            AdTracker.trackEvent(activity.adData, 0);
            activity.shownTracked = true;
        }
        if (templateType == 5) {
            ImageView appIcon = (ImageView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            String appIconUrl = activity.adData.creative.items.get(0).appIconUrl;
            if (TextUtils.isEmpty(appIconUrl)) {
                appIcon.setVisibility(View.GONE);
            } else {
                HttpUtil.loadImage(appIconUrl, new File(activity.getApplicationContext().getCacheDir(), "ad_cache"), appIcon);
                appIcon.setVisibility(View.VISIBLE);
            }

            TextView appName = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(activity.adData.creative.app.name);

            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setImageResource(RewardVideoAdHelper.getStarIconRes((int) activity.adData.creative.items.get(0).score));
            appScore.setVisibility(View.VISIBLE);

            TextView appComment = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComment.setText(String.format(activity.getString(R.string.ad_comment_number), activity.adData.creative.items.get(0).commentCount));

            activity.bottomAppView.setVisibility(View.VISIBLE);
            activity.bottomInfoView.setVisibility(View.GONE);

            activity.bottomActionText.setText(R.string.free_download);
            activity.bottomActionText.setTextColor(activity.getResources().getColor(R.color.sdk_primary_color));
            activity.bottomActionText.setBackgroundResource(R.drawable.ad_btn_download_bg);
        } else if (templateType == 9) {
            ImageView appIcon = (ImageView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            appIcon.setImageResource(R.mipmap.ad_video_app_wechat);
            appIcon.setVisibility(View.VISIBLE);

            TextView appName = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            // In the bottom bar, the platform label and the account number go into separate views.
            // The cover joins them into one string.
            appName.setText(R.string.ad_video_wechat_number);

            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setVisibility(View.GONE);

            TextView appComment = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComment.setText(activity.adData.creative.items.get(0).accountNumber);

            activity.bottomAppView.setVisibility(View.VISIBLE);
            activity.bottomInfoView.setVisibility(View.GONE);

            activity.bottomActionText.setText(R.string.add_now);
            activity.bottomActionText.setTextColor(activity.getResources().getColor(R.color.wechat_primary_color));
            activity.bottomActionText.setBackgroundResource(R.drawable.ad_btn_open_wechat_bg);
        } else if (templateType == 10) {
            ImageView appIcon = (ImageView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            appIcon.setImageResource(R.mipmap.ad_video_app_alipay);
            appIcon.setVisibility(View.VISIBLE);

            TextView appName = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(R.string.ad_video_alipay_number);

            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setVisibility(View.GONE);

            TextView appComment = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComment.setText(activity.adData.creative.items.get(0).accountNumber);

            activity.bottomAppView.setVisibility(View.VISIBLE);
            activity.bottomInfoView.setVisibility(View.GONE);

            activity.bottomActionText.setText(R.string.follow_now);
            activity.bottomActionText.setTextColor(activity.getResources().getColor(R.color.alipay_primary_color));
            activity.bottomActionText.setBackgroundResource(R.drawable.ad_btn_open_alipay_bg);
        } else if (templateType == 11) {
            ImageView appIcon = (ImageView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            appIcon.setImageResource(R.mipmap.ad_video_app_qq);
            appIcon.setVisibility(View.VISIBLE);

            TextView appName = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(R.string.ad_video_qq_number);

            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setVisibility(View.GONE);

            TextView appComment = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComment.setText(activity.adData.creative.items.get(0).accountNumber);

            activity.bottomAppView.setVisibility(View.VISIBLE);
            activity.bottomInfoView.setVisibility(View.GONE);

            activity.bottomActionText.setText(R.string.inquire_now);
            activity.bottomActionText.setTextColor(activity.getResources().getColor(R.color.qq_primary_color));
            activity.bottomActionText.setBackgroundResource(R.drawable.ad_btn_open_qq_bg);
        } else if (templateType == 12) {
            ImageView appIcon = (ImageView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            appIcon.setImageResource(R.mipmap.ad_video_app_wechat);
            appIcon.setVisibility(View.VISIBLE);

            TextView appName = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(R.string.ad_video_wepub_number);

            ImageView appScore = (ImageView) activity.findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setVisibility(View.GONE);

            TextView appComment = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComment.setText(activity.adData.creative.items.get(0).accountNumber);

            activity.bottomAppView.setVisibility(View.VISIBLE);
            activity.bottomInfoView.setVisibility(View.GONE);

            activity.bottomActionText.setText(R.string.follow_now);
            activity.bottomActionText.setTextColor(activity.getResources().getColor(R.color.wechat_primary_color));
            activity.bottomActionText.setBackgroundResource(R.drawable.ad_btn_open_wechat_bg);
        } else {
            TextView title = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info_title);
            TextView description = (TextView) activity.bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info_description);

            // The source suffix is appended only when WNAdSdk.isDebug() is true. An empty
            // sourceName shows (ADX).
            String source = "(ADX)";
            if (!TextUtils.isEmpty(activity.adData.sourceName)) {
                source = "(" + activity.adData.sourceName + ")";
            }
            // With a title, the title is shown and the content goes into the description after the
            // ad label. Without one, the content takes the title slot and the description is just
            // the ad label.
            if (!TextUtils.isEmpty(activity.adData.creative.items.get(0).title)) {
                title.setText(activity.adData.creative.items.get(0).title);
                description.setText("(" + activity.getString(R.string.ad_text) + ")" + activity.adData.creative.items.get(0).content + (WNAdSdk.isDebug() ? source : ""));
            } else {
                title.setText(activity.adData.creative.items.get(0).content);
                description.setText(activity.getString(R.string.ad_text) + (WNAdSdk.isDebug() ? source : ""));
            }

            activity.bottomAppView.setVisibility(View.GONE);
            activity.bottomInfoView.setVisibility(View.VISIBLE);

            activity.bottomActionText.setText(R.string.view_detail);
            activity.bottomActionText.setTextColor(activity.getResources().getColor(R.color.sdk_primary_color));
            activity.bottomActionText.setBackgroundResource(R.drawable.ad_btn_download_bg);
        }

        // The whole bar is clickable. The listener is notified first, then the click is handled
        // with source 0.
        activity.bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.interactionListener != null) {
                    activity.interactionListener.onAdClick();
                }
                RewardVideoAdHelper.handleAdClick(activity.bottomBar, activity.adData, 0, activity.downloadListener);
            }
        });

        activity.jumpView = activity.findViewById(R.id.reward_ad_jump);
        activity.coverImage = (ImageView) activity.findViewById(R.id.reward_ad_cover_img);
        String imageUrl = activity.adData.creative.items.get(0).coverImageUrl;
        // No cover image is loaded for an empty URL, but the cover view is still shown on
        // completion.
        if (!TextUtils.isEmpty(imageUrl)) {
            HttpUtil.loadImage(imageUrl, cacheDir, activity.coverImage);
        }

        AdTracker.trackShow(activity.adData);

        if (activity.interactionListener != null) {
            // A host exception from onAdShow is caught, so setup still reaches the timeout message
            // below.
            try {
                activity.interactionListener.onAdShow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Queued last in onCreate. If the player has not reported prepared within loadTime,
        // handleMessage tracks the timeout and closes the activity. With a timeoutSeconds of 8
        // this fires 8000 ms after setup.
        activity.handler.sendEmptyMessageDelayed(201, loadTime);
    }

    @Override
    protected void onResume() {
        // Landscape is requested on every resume, before super.onResume.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onResume();
        // Nothing is resumed once the ad has completed, or while the skip dialog controls
        // playback.
        if (!completed && !jumpDialogShown) {
            // state 4: paused
            if (videoView.getCurrentState() == 4) {
                try {
                    videoView.resumePlay();
                } catch (Exception e) {

                }
                if (countDownTimer != null) {
                    countDownTimer.resume();
                }
            } else {
                // The timer is started only in onPrepared, so before that it is resumed only once
                // prepared is set. On an unprepared video, startPlay alone leads to onPrepared,
                // which starts the timer.
                if (countDownTimer != null && prepared) {
                    countDownTimer.resume();
                }
                try {
                    videoView.startPlay();
                } catch (Exception e) {

                }
            }
        }
        // Reports the time spent away, from the last onPause to this resume. It is skipped on the
        // first resume, and after finish(), because lastResumeTime is then 0.
        if (lastResumeTime != 0) {
            AdTracker.trackDuration(1, 1, System.currentTimeMillis() - lastResumeTime);
        }
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!completed && !jumpDialogShown) {
            // state 3: playing
            if (videoView.getCurrentState() == 3) {
                try {
                    videoView.pausePlay();
                } catch (Exception e) {

                }
                if (countDownTimer != null) {
                    countDownTimer.pause();
                }
            } else {
                // A video that is not currently playing is suspended instead of paused. The timer
                // is paused either way.
                try {
                    videoView.suspendPlay();
                } catch (Exception e) {

                }
                if (countDownTimer != null) {
                    countDownTimer.pause();
                }
            }
        }
        // Reports the time in the foreground since the last onResume. It is skipped when finish()
        // has already reset lastResumeTime to 0.
        if (lastResumeTime != 0) {
            AdTracker.trackDuration(1, 0, System.currentTimeMillis() - lastResumeTime);
        }
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending timeout, loading-bar runnable and wobble repeat, so none of them runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // videoView is null when onCreate rejected the ad. A finish() inside onCreate leads
        // straight to onDestroy without the other lifecycle callbacks.
        if (videoView != null) {
            videoView.stopPlay();
        }
        if (coverActionText != null) {
            coverActionText.clearAnimation();
        }
        // Fields are cleared after teardown. Player and timer callbacks that may still arrive
        // check isFinishing and isDestroyed before reading them.
        countDownTimer = null;
        videoView = null;
        adData = null;
        coverLayout = null;
        interactionListener = null;
        downloadListener = null;
    }


    /**
     * Back does nothing because super is not called. The ad closes only through the close button,
     * a playback error or the load timeout.
     */
    public void onBackPressed() {

    }

    @Override
    public void finish() {
        // Every close path reports onAdClose here. This includes the close button, a playback
        // error and the load timeout. When onCreate rejects the ad, interactionListener has not
        // been assigned yet, so no close is reported. A host exception is caught, so
        // super.finish() still runs.
        if (interactionListener != null) {
            try {
                interactionListener.onAdClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.finish();
        // Reset after finishing, so the onPause that follows reports no duration.
        lastResumeTime = 0;
    }
}
