/*
 * Plays a cached rewarded video ad full screen in landscape, grants the reward once, and then
 * swaps the player for a cover that carries the ad's call to action. onCreate takes the cached
 * entry, builds the bottom bar for the ad's interaction type and wires the player listeners. It
 * also starts a load timeout through the shared MessageHandler. Once the player is prepared, the
 * countdown timer drives the seconds label and the skip button. Whichever comes first of the
 * timer's onFinish or the player's onCompletion sets jumped, reports the reward and calls
 * showCover. Download callbacks from either click area update downloadState and downloadProgress,
 * which showCover and onResume read to choose button text.
 */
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
import com.pelridex.sdk.ad.dialog.ConfirmDialog;
import com.pelridex.sdk.ad.model.AdData;
import com.pelridex.sdk.ad.model.AdEntry;
import com.pelridex.sdk.ad.tracker.AdTracker;
import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.utils.ApkInstaller;
import com.pelridex.sdk.ad.utils.MessageHandler;
import com.pelridex.sdk.ad.widget.AdCountDownTimer;
import com.pelridex.sdk.ad.widget.DownloadProgressButton;

import java.io.File;

/**
 * This landscape screen plays a rewarded video ad. It runs a countdown that grants the reward,
 * offers a skip after a delay, and then shows a cover with the ad's call to action. Playback
 * events drive it, and the handler messages MSG_TIMEOUT and MSG_WOBBLE time the load timeout and
 * the button wobble.
 */
public class RewardVideoLandscapeActivity extends Activity implements MessageHandler.HandlerCallback {

    // 广告数据
    AdData ad;

    /**
     * Callbacks taken from the cached AdEntry in onCreate; every use is null-checked because the
     * entry may carry none, and onDestroy clears them.
     */
    WNRewardVideoAd.InteractionListener interactionListener;
    WNAdDownloadListener downloadListener;

    /**
     * Player view; onCreate and the lifecycle methods compare its getCurrentState() with 3 and 4
     * to choose between pause, resume, start, stop and release.
     */
    UniversalVideoView videoView;
    /**
     * Spinner that the delayed runnable in onCreate reveals only if the video is not yet in state
     * 3 one second after creation.
     */
    ProgressBar loadingView;

    TextView countdownText;
    ImageView muteButton;

    View bottomBar;
    private View bottomBarApp;
    private View bottomBarInfo;
    /**
     * Call-to-action button in the bottom bar; the bottom bar's download callbacks update it
     * alongside the cover button.
     */
    DownloadProgressButton bottomActionButton;

    /**
     * Image filled from the material's coverUrl in onCreate and made visible by showCover.
     */
    ImageView coverImage;
    /**
     * Stays null until the first showCover call, which uses that null as its build-once guard.
     */
    RelativeLayout coverLayout;
    View coverApp;
    View coverInfo;
    /**
     * Cover call-to-action button; null until showCover runs, so every download callback and
     * handleMessage checks it before use.
     */
    DownloadProgressButton coverActionButton;

    View closeWrapper;
    View closeButton;
    View jumpButton;

    /**
     * Built in onCreate with the material duration rounded up to whole seconds; started only from
     * onPrepared.
     */
    AdCountDownTimer countDownTimer;
    /**
     * Loaded in showCover and replayed by MSG_WOBBLE every three seconds while downloadState stays
     * 0.
     */
    Animation wobbleAnimation;

    /**
     * Set only when onPrepared starts the countdown; onResume resumes the timer only after this,
     * so an unprepared video is never counted down.
     */
    boolean videoPrepared;
    /**
     * Set once the reward or skip path has run; it keeps the reward from being reported twice and
     * stops onPause and onResume from touching the player afterwards.
     */
    boolean jumped;
    /**
     * True while the skip confirmation is open, so onPause and onResume leave the player and timer
     * as the skip handler set them.
     */
    boolean jumpDialogShowing;
    /**
     * Starts false, so the mute icon first shows the sound-on image and the first tap sets volume
     * 0.
     */
    boolean muted;
    /**
     * Timestamp of the last onResume or onPause, in milliseconds; 0 means no interval is open, so
     * no duration is reported.
     */
    private long lastResumeTime = 0;

    /**
     * Ensures the area-0 action exposure for the bottom bar is tracked at most once.
     */
    private boolean bottomTracked;
    /**
     * Ensures the area-1 action exposure for the cover is tracked at most once, even though
     * showCover may be called several times.
     */
    boolean coverTracked;

    // 下载状态：0未下载 1下载中 2已下载
    int downloadState = 0;
    /**
     * Percentage 0 to 100 from the latest progress callback; showCover uses it to draw a cover
     * button that is built mid-download.
     */
    int downloadProgress = 0;

    /**
     * Routes MSG_TIMEOUT and MSG_WOBBLE to handleMessage and also runs the posted runnables;
     * onPrepared and onDestroy clear everything queued on it.
     */
    final MessageHandler handler = new MessageHandler(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, and the fullscreen and
        // lock-screen flags are applied on the same window first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.ad_activity_land_reward_video);

        // The launching intent passes only an index string; the ad itself, with its listeners, is
        // pulled from the helper's cache.
        String indexStr = getIntent().getStringExtra("ad_cache_index");
        final AdEntry entry = RewardVideoAdHelper.takeCachedAd(indexStr);
        // Finishing and returning here keeps the rest of onCreate from dereferencing a missing ad;
        // the listener is not yet assigned, so finish() reports no onAdClose.
        if (entry == null || !RewardVideoAdHelper.isValidAd(entry.adData)) {
            this.finish();
            return;
        }
        ad = entry.adData;
        interactionListener = entry.getInteractionListener();
        downloadListener = entry.getDownloadListener();
        // loadTimeout is in seconds and becomes milliseconds for the handler, for example 8.5
        // gives 8500 ms before MSG_TIMEOUT fires.
        final long timeout = (long) (ad.content.materials.get(0).loadTimeout * 1000.0d);
        // Rounds the material duration up to whole seconds, for example 15.2 gives 16 and a 16000
        // ms timer.
        final int countdown = (int) Math.ceil(ad.content.materials.get(0).duration);

        videoView = findViewById(R.id.reward_ad_video);
        loadingView = findViewById(R.id.reward_ad_loading);
        // Shows the spinner only if loading takes over a second; onPrepared clears the handler,
        // which drops this runnable when the video is ready sooner.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoView.getCurrentState() != 3) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

        countdownText = findViewById(R.id.reward_ad_countdown);
        countdownText.setVisibility(View.VISIBLE);
        countDownTimer = new AdCountDownTimer(countdown * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks may arrive after the activity starts finishing, so the UI is left
                // untouched then.
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
                    return;
                }
                // Integer division shows whole seconds, for example 2999 ms left shows 2.
                countdownText.setText(String.format(getString(R.string.red_packet_dialog_timer), millisUntilFinished / 1000));
                // 到达可跳过的时间后显示跳过按钮
                int skipDelay = ad.content.materials.get(0).skipDelay;
                // skipDelay is in milliseconds; with a 30 second countdown and a skipDelay of
                // 5000, the skip button appears when 25 whole seconds remain, and a value of 0 or
                // less never shows it.
                if (skipDelay > 0 && millisUntilFinished / 1000 == countdown - skipDelay / 1000) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showJumpButton();
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
                    return;
                }
                // Both this and onCompletion check and set jumped, so whichever ends first reports
                // the reward and completion, and the other does nothing.
                if (!jumped) {
                    jumped = true;
                    showCover();
                    if (interactionListener != null) {
                        // Reports a verified reward with a 0 amount and an empty name, then
                        // completion, before the tracker records reward and completion.
                        interactionListener.onRewardVerify(true, 0, "");
                        interactionListener.onVideoComplete();
                    }
                    AdTracker.trackReward(ad);
                    AdTracker.trackComplete(ad);
                    // The player is released here once the reward is granted; a failure is ignored
                    // so the cover stays shown.
                    try {
                        videoView.release();
                    } catch (Exception e) {
                    }
                }
            }
        };

        muteButton = findViewById(R.id.reward_ad_mute);
        // muted is still false here, so this always starts with the sound-on icon.
        muteButton.setImageResource(muted ? R.mipmap.ad_video_mute_off : R.mipmap.ad_video_mute_on);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between full volume 1 and silence 0 on both channels, with the icon
                // matching the new state.
                float volume;
                if (muted) {
                    volume = 1;
                    muted = false;
                    muteButton.setImageResource(R.mipmap.ad_video_mute_on);
                } else {
                    volume = 0;
                    muted = true;
                    muteButton.setImageResource(R.mipmap.ad_video_mute_off);
                }
                try {
                    videoView.setPlayVolume(volume, volume);
                } catch (Exception e) {

                }
            }
        });

        // The interaction type picks the bottom bar layout: 5 shows app details with a download
        // button, 9 to 12 each show a fixed icon with the material's account, and any other value
        // shows title and description.
        int adType = ad.interactionType;

        // 底部栏固定信息
        bottomBar = findViewById(R.id.reward_ad_bottom_bar);
        bottomBarApp = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app);
        bottomBarInfo = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info);
        bottomActionButton = bottomBar.findViewById(R.id.reward_ad_bottom_bar_action);
        // Area 0 is the bottom bar; the flag keeps the exposure from being tracked more than once.
        if (!bottomTracked) {
            AdTracker.trackAction(ad, 0);
            bottomTracked = true;
        }
        if (adType == 5) {
            ImageView appIconImage = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            String iconUrl = ad.content.materials.get(0).iconUrl;
            if (TextUtils.isEmpty(iconUrl)) {
                appIconImage.setVisibility(View.GONE);
            } else {
                // Icons, the cover image and the video all share the ad_cache folder under the
                // app's cache directory.
                HttpUtil.loadImage(iconUrl, new File(getApplicationContext().getCacheDir(), "ad_cache"), appIconImage);
                appIconImage.setVisibility(View.VISIBLE);
            }
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name)).setText(ad.content.app.appName);
            ImageView ratingImage = findViewById(R.id.reward_ad_bottom_bar_app_score);
            // The rating is truncated before choosing the star icon, for example 4.7 selects the
            // icon for 4.
            ratingImage.setImageResource(RewardVideoAdHelper.getStarIconRes((int) ad.content.materials.get(0).rating));
            ratingImage.setVisibility(View.VISIBLE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment)).setText(
                    String.format(getString(R.string.ad_comment_number), ad.content.materials.get(0).commentCount));
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.ad_interaction_download));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_primary_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_download_bg);
            // State 0 is the idle button look; the download callbacks switch it to 1 while
            // progress is shown.
            bottomActionButton.setState(0);
        } else if (adType == 9) {
            // This and the next three branches share one shape: a fixed icon and name string, no
            // rating, the material's account in the comment line, and a white button with a
            // colored label.
            ImageView iconImage = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            iconImage.setImageResource(R.mipmap.ad_video_app_wechat);
            iconImage.setVisibility(View.VISIBLE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name)).setText(R.string.ad_video_wechat_number);
            ImageView ratingImage = findViewById(R.id.reward_ad_bottom_bar_app_score);
            ratingImage.setVisibility(View.GONE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment)).setText(ad.content.materials.get(0).account);
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.add_now));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.wechat_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_open_wechat_bg);
        } else if (adType == 10) {
            ImageView iconImage = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            iconImage.setImageResource(R.mipmap.ad_video_app_alipay);
            iconImage.setVisibility(View.VISIBLE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name)).setText(R.string.ad_video_alipay_number);
            ImageView ratingImage = findViewById(R.id.reward_ad_bottom_bar_app_score);
            ratingImage.setVisibility(View.GONE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment)).setText(ad.content.materials.get(0).account);
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.follow_now));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.alipay_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_open_alipay_bg);
        } else if (adType == 11) {
            ImageView iconImage = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            iconImage.setImageResource(R.mipmap.ad_video_app_qq);
            iconImage.setVisibility(View.VISIBLE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name)).setText(R.string.ad_video_qq_number);
            // The rating view is looked up from the whole activity rather than the bottom bar, as
            // in the sibling branches.
            findViewById(R.id.reward_ad_bottom_bar_app_score).setVisibility(View.GONE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment)).setText(ad.content.materials.get(0).account);
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.inquire_now));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.qq_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_open_qq_bg);
        } else if (adType == 12) {
            ImageView iconImage = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            iconImage.setImageResource(R.mipmap.ad_video_app_wechat);
            iconImage.setVisibility(View.VISIBLE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name)).setText(R.string.ad_video_wepub_number);
            ImageView ratingImage = findViewById(R.id.reward_ad_bottom_bar_app_score);
            ratingImage.setVisibility(View.GONE);
            ((TextView) bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment)).setText(ad.content.materials.get(0).account);
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.follow_now));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.wechat_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_open_wechat_bg);
        } else {
            // 普通广告
            TextView titleText = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info_title);
            TextView descriptionText = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info_description);
            // The platform tag defaults to (ADX) and is appended only when the SDK is in debug
            // mode.
            String platform = "(ADX)";
            if (!TextUtils.isEmpty(ad.platform)) {
                platform = "(" + ad.platform + ")";
            }
            // With a title, the title heads the bar and the description follows the ad label;
            // without one, the description moves up and only the label remains below.
            if (!TextUtils.isEmpty(ad.content.materials.get(0).title)) {
                titleText.setText(ad.content.materials.get(0).title);
                descriptionText.setText("(" + getString(R.string.ad_text) + ")" + ad.content.materials.get(0).description + (WNAdSdk.isDebug() ? platform : ""));
            } else {
                titleText.setText(ad.content.materials.get(0).description);
                descriptionText.setText(getString(R.string.ad_text) + (WNAdSdk.isDebug() ? platform : ""));
            }
            bottomBarApp.setVisibility(View.GONE);
            bottomBarInfo.setVisibility(View.VISIBLE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.view_detail));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.sdk_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_download_bg);
        }
        // A tap on anywhere in the bar notifies onAdClick, then lets the helper handle the click
        // for area 0 with a listener that mirrors download events onto both buttons.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactionListener != null) {
                    interactionListener.onAdClick();
                }
                RewardVideoAdHelper.handleAdClick(bottomBar, ad, 0, new WNAdDownloadListener() {
                    @Override
                    public void onDownloadStarted(long adLogId, String url, String userAgent) {
                        // 1 marks a running download, which stops the cover wobble repeat and
                        // makes showCover draw progress.
                        downloadState = 1;
                        if (downloadListener != null) {
                            downloadListener.onDownloadStarted(adLogId, url, userAgent);
                        }
                        // The cover button is null until showCover has run, so both buttons are
                        // checked before their progress is set.
                        if (bottomActionButton != null) {
                            bottomActionButton.setState(1);
                            bottomActionButton.setProgressText(getString(R.string.ad_notification_download), 0);
                        }
                        if (coverActionButton != null) {
                            coverActionButton.setState(1);
                            coverActionButton.setProgressText(getString(R.string.ad_notification_download), 0);
                        }
                    }

                    @Override
                    public void onDownloadProgress(long contentLength, long writeLength) {
                        // The contentLength check keeps this division from dividing by zero. The
                        // result is an int percentage passed to both buttons.
                        downloadProgress = (contentLength == 0) ? 0 : (int) (writeLength * 100 / contentLength);
                        if (downloadListener != null) {
                            downloadListener.onDownloadProgress(contentLength, writeLength);
                        }
                        if (bottomActionButton != null) {
                            bottomActionButton.setState(1);
                            bottomActionButton.setProgressText(getString(R.string.ad_notification_download), downloadProgress);
                        }
                        if (coverActionButton != null) {
                            coverActionButton.setState(1);
                            coverActionButton.setProgressText(getString(R.string.ad_notification_download), downloadProgress);
                        }
                    }

                    @Override
                    public void onDownloadFinished(long adLogId, String fileName, String appName) {
                        // 2 marks a finished download; showCover and onResume then show install
                        // text instead of download.
                        downloadState = 2;
                        if (downloadListener != null) {
                            downloadListener.onDownloadFinished(adLogId, fileName, appName);
                        }
                        if (bottomActionButton != null) {
                            bottomActionButton.setState(0);
                            bottomActionButton.setCurrentText(getString(R.string.ad_interaction_install));
                        }
                        if (coverActionButton != null) {
                            coverActionButton.setState(0);
                            coverActionButton.setCurrentText(getString(R.string.ad_notification_install));
                        }
                    }

                    @Override
                    public void onDownloadFailed(String fileName, String appName) {
                        // 失败后状态重置
                        downloadState = 0;
                        downloadProgress = 0;
                        if (downloadListener != null) {
                            downloadListener.onDownloadFailed(fileName, appName);
                        }
                        if (bottomActionButton != null) {
                            bottomActionButton.setState(0);
                            bottomActionButton.setCurrentText(getString(R.string.ad_interaction_download));
                            bottomActionButton.setProgress(0);
                        }
                        if (coverActionButton != null) {
                            coverActionButton.setState(0);
                            coverActionButton.setCurrentText(getString(R.string.ad_interaction_download));
                            coverActionButton.setProgress(0);
                        }
                        // 下载失败提示
                        RewardVideoLandscapeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RewardVideoLandscapeActivity.this,
                                        getString(R.string.ad_notification_download_failed),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });

        // The skip view stays hidden until showJumpButton gives it a listener and makes it
        // visible.
        jumpButton = findViewById(R.id.reward_ad_jump);

        coverImage = findViewById(R.id.reward_ad_cover_img);
        // The cover image is requested now so it can be ready before showCover reveals it.
        String coverUrl = ad.content.materials.get(0).coverUrl;
        if (!TextUtils.isEmpty(coverUrl)) {
            HttpUtil.loadImage(coverUrl, new File(getApplication().getCacheDir(), "ad_cache"), coverImage);
        }

        // Resolves the cached file path for the material's video URL inside ad_cache; the player
        // is pointed at this path.
        String localVideo = HttpUtil.getCachedPath(
                new File(getApplication().getCacheDir(), "ad_cache"),
                ad.content.materials.get(0).videoUrl);

        // The listeners are set before setVideoPath so the prepared, completion and error events
        // of this load reach them.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mplayer) {
                // 预加载完成 开始倒计时
                handler.removeCallbacksAndMessages(null);
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }
                // The countdown starts only when playback is ready, and videoPrepared tells
                // onResume that the timer may be resumed.
                if (countDownTimer != null) {
                    countDownTimer.start();
                    videoPrepared = true;
                }
                // The icon is redrawn from the current muted flag in case it was toggled while
                // loading.
                if (muted) {
                    muteButton.setImageResource(R.mipmap.ad_video_mute_off);
                } else {
                    muteButton.setImageResource(R.mipmap.ad_video_mute_on);
                }

            }
        });

        // 播放结束直接跳转广告封面
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion can arrive while finishing, and then the reward path is skipped.
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
                    return;
                }
                if (!jumped) {
                    jumped = true;
                    showCover();
                    if (interactionListener != null) {
                        interactionListener.onRewardVerify(true, 0, "");
                        interactionListener.onVideoComplete();
                    }
                    AdTracker.trackReward(ad);
                    AdTracker.trackComplete(ad);
                }
            }
        });

        // Any playback error hides the spinner, records error 60009 with the player's what and
        // extra codes, and closes the screen.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mplayer, int what, int extra) {
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }
                // The spinner is hidden before this check, so it is cleared even when the activity
                // is already finishing.
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
                    return false;
                }
                AdTracker.trackError(ad, 60009,
                        "reward video(landscape) play error: " + what + " " + extra);
                Log.e("LAD_LOG", "reward video(landscape) play error: " + what + " " + extra);
                finish();
                return false;
            }
        });

        // Starts loading the cached file; onPrepared, onCompletion or onError follow from here.
        videoView.setVideoPath(localVideo);

        videoView.requestFocus();
        // Hands the ad, request and slot ids to the player view.
        videoView.setAdInfo(ad.adId, ad.requestId, ad.slotId);

        // The exposure is tracked before onAdShow, and a listener exception is printed so it
        // cannot stop onCreate.
        AdTracker.trackExpose(ad);
        if (interactionListener != null) {
            try {
                interactionListener.onAdShow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 视频加载超时
        handler.sendEmptyMessageDelayed(RewardVideoActivity.MSG_TIMEOUT, timeout);
    }

    // 显示广告覆盖层
    private void showCover() {
        // The cover image is made visible on every call, before the one-time build.
        if (coverImage != null) {
            coverImage.setVisibility(View.VISIBLE);
        }
        if (coverLayout == null) {
            int adType = ad.interactionType;
            String packageName = ad.content.app.packageName;

            coverLayout = findViewById(R.id.reward_ad_cover);
            coverApp = coverLayout.findViewById(R.id.reward_ad_cover_app);
            coverInfo = coverLayout.findViewById(R.id.reward_ad_cover_info);
            coverActionButton = coverLayout.findViewById(R.id.reward_ad_cover_action);
            // Area 1 is the cover; this exposure is tracked at most once.
            if (!coverTracked) {
                AdTracker.trackAction(ad, 1);
                coverTracked = true;
            }
            if (adType == 5) {
                ImageView appIconImage = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                String iconUrl = ad.content.materials.get(0).iconUrl;
                if (TextUtils.isEmpty(iconUrl)) {
                    appIconImage.setVisibility(View.GONE);
                } else {
                    HttpUtil.loadImage(iconUrl, new File(getApplicationContext().getCacheDir(), "ad_cache"), appIconImage);
                }
                TextView appNameText = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                appNameText.setText(ad.content.app.appName);
                ImageView ratingImage = findViewById(R.id.reward_ad_cover_app_score);
                ratingImage.setImageResource(RewardVideoAdHelper.getStarIconRes((int) ad.content.materials.get(0).rating));
                ratingImage.setVisibility(View.VISIBLE);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_comment)).setText(
                        String.format(getString(R.string.ad_comment_number), ad.content.materials.get(0).commentCount));
                coverApp.setVisibility(View.VISIBLE);

                // 设置当前按钮状态 决定按钮上的说明文案
                if (ApkInstaller.isInstalled(RewardVideoLandscapeActivity.this, packageName)) {
                    coverActionButton.setCurrentText(getString(R.string.ad_notification_launch));
                    coverActionButton.setState(0);
                } else {
                    if (downloadState == 2) {
                        coverActionButton.setCurrentText(getString(R.string.ad_notification_install));
                        coverActionButton.setState(0);
                    } else if (downloadState == 1) {
                        coverActionButton.setProgressText(getString(R.string.ad_notification_download), downloadProgress);
                        coverActionButton.setState(1);
                    } else {
                        coverActionButton.setCurrentText(getString(R.string.ad_interaction_download));
                        coverActionButton.setState(0);
                    }
                }
                // The white label on the primary color applies only to the app download branch;
                // the other branches set only the background color.
                coverActionButton.setTextCoverColor(getResources().getColor(R.color.sdk_white_color));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_primary_color));
            } else if (adType == 9) {
                ((ImageView) coverLayout.findViewById(R.id.reward_ad_cover_app_icon)).setImageResource(R.mipmap.ad_video_app_wechat);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_name)).setText(
                        getResources().getString(R.string.ad_video_wechat_number) + " " + ad.content.materials.get(0).account);
                findViewById(R.id.reward_ad_cover_app_score).setVisibility(View.GONE);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_comment)).setText(ad.content.materials.get(0).title);
                coverApp.setVisibility(View.VISIBLE);
                coverActionButton.setCurrentText(getResources().getString(R.string.add_now));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.wechat_primary_color));
            } else if (adType == 10) {
                ((ImageView) coverLayout.findViewById(R.id.reward_ad_cover_app_icon)).setImageResource(R.mipmap.ad_video_app_alipay);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_name)).setText(
                        getResources().getString(R.string.ad_video_alipay_number) + " " + ad.content.materials.get(0).account);
                findViewById(R.id.reward_ad_cover_app_score).setVisibility(View.GONE);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_comment)).setText(ad.content.materials.get(0).title);
                coverApp.setVisibility(View.VISIBLE);
                coverActionButton.setCurrentText(getResources().getString(R.string.follow_now));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.alipay_primary_color));
            } else if (adType == 11) {
                ((ImageView) coverLayout.findViewById(R.id.reward_ad_cover_app_icon)).setImageResource(R.mipmap.ad_video_app_qq);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_name)).setText(
                        getResources().getString(R.string.ad_video_qq_number) + " " + ad.content.materials.get(0).account);
                findViewById(R.id.reward_ad_cover_app_score).setVisibility(View.GONE);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_comment)).setText(ad.content.materials.get(0).title);
                coverApp.setVisibility(View.VISIBLE);
                coverActionButton.setCurrentText(getResources().getString(R.string.inquire_now));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.qq_primary_color));
            } else if (adType == 12) {
                ((ImageView) coverLayout.findViewById(R.id.reward_ad_cover_app_icon)).setImageResource(R.mipmap.ad_video_app_wechat);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_name)).setText(
                        getResources().getString(R.string.ad_video_wepub_number) + " " + ad.content.materials.get(0).account);
                findViewById(R.id.reward_ad_cover_app_score).setVisibility(View.GONE);
                ((TextView) coverLayout.findViewById(R.id.reward_ad_cover_app_comment)).setText(ad.content.materials.get(0).title);
                coverApp.setVisibility(View.VISIBLE);
                coverActionButton.setCurrentText(getResources().getString(R.string.follow_now));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.wechat_primary_color));
            } else {
                // Other ad types hide the app block and show the detail text, preferring the title
                // and falling back to the description.
                coverApp.setVisibility(View.GONE);
                coverInfo.setVisibility(View.VISIBLE);
                // 展示详情/广告说明
                TextView infoTextView = coverInfo.findViewById(R.id.reward_ad_cover_info_detail);
                if (!TextUtils.isEmpty(ad.content.materials.get(0).title)) {
                    infoTextView.setText(ad.content.materials.get(0).title);
                } else {
                    infoTextView.setText(ad.content.materials.get(0).description);
                }
                coverActionButton.setCurrentText(getResources().getString(R.string.view_detail));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_primary_color));
            }

            // 使用这个摇摆动画
            wobbleAnimation = AnimationUtils.loadAnimation(RewardVideoLandscapeActivity.this, R.anim.wobble);
            wobbleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 未开始下载时 3s后再次摆动按钮
                    if (downloadState == 0) {
                        handler.sendEmptyMessageDelayed(RewardVideoActivity.MSG_WOBBLE, 3000);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // 应用下载类广告仅在未开始下载时展示摇摆动画
            if (adType == 5) {
                if (downloadState == 0) {
                    coverActionButton.startAnimation(wobbleAnimation);
                }
            } else {
                coverActionButton.startAnimation(wobbleAnimation);
            }

            // 关闭
            closeWrapper = findViewById(R.id.reward_ad_close_wrapper);
            closeWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AdTracker.trackClose(ad);
                    } catch (Exception e) {

                    }
                    RewardVideoLandscapeActivity.this.finish();
                }
            });
            closeButton = findViewById(R.id.reward_ad_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AdTracker.trackClose(ad);
                    } catch (Exception e) {

                    }
                    RewardVideoLandscapeActivity.this.finish();
                }
            });

            // A tap on the cover reports onAdClick and handles the click for area 1; its download
            // listener updates only the cover button.
            coverLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.onAdClick();
                    }
                    // Clicking the cover drops any queued wobble repeat (MSG_WOBBLE) along with any
                    // other pending messages.
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    // The cover click reports area 1 and the bottom bar reports area 0, matching
                    // the trackAction calls.
                    RewardVideoAdHelper.handleAdClick(bottomActionButton, ad, 1, new WNAdDownloadListener() {
                        @Override
                        public void onDownloadStarted(long adLogId, String url, String userAgent) {
                            // The same 0, 1 and 2 values as the bottom bar's listener are used, so
                            // showCover and onResume read one shared download state.
                            downloadState = 1;
                            if (downloadListener != null) {
                                downloadListener.onDownloadStarted(adLogId, url, userAgent);
                            }
                            if (coverActionButton != null) {
                                coverActionButton.setState(1);
                                coverActionButton.setProgressText(getString(R.string.ad_notification_download), 0);
                            }
                        }

                        @Override
                        public void onDownloadProgress(long contentLength, long writeLength) {
                            // The contentLength check keeps this division from dividing by zero.
                            downloadProgress = (contentLength == 0) ? 0 : (int) (writeLength * 100 / contentLength);
                            if (downloadListener != null) {
                                downloadListener.onDownloadProgress(contentLength, writeLength);
                            }
                            if (coverActionButton != null) {
                                coverActionButton.setState(1);
                                coverActionButton.setProgressText(getString(R.string.ad_notification_download), downloadProgress);
                            }
                        }

                        @Override
                        public void onDownloadFinished(long adLogId, String fileName, String appName) {
                            // The finished state lets onResume and later showCover calls keep the
                            // install text.
                            downloadState = 2;
                            if (downloadListener != null) {
                                downloadListener.onDownloadFinished(adLogId, fileName, appName);
                            }
                            if (coverActionButton != null) {
                                coverActionButton.setState(0);
                                coverActionButton.setCurrentText(getString(R.string.ad_notification_install));
                            }
                        }

                        @Override
                        public void onDownloadFailed(String fileName, String appName) {
                            // 失败后状态重置
                            downloadState = 0;
                            downloadProgress = 0;
                            if (downloadListener != null) {
                                downloadListener.onDownloadFailed(fileName, appName);
                            }
                            if (coverActionButton != null) {
                                coverActionButton.setState(0);
                                coverActionButton.setCurrentText(getString(R.string.ad_interaction_download));
                                coverActionButton.setProgress(0);
                            }
                            // 下载失败提示
                            RewardVideoLandscapeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RewardVideoLandscapeActivity.this,
                                            getString(R.string.ad_notification_download_failed),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            });
        }

        // Only this block hides the countdown, mute button and bottom bar, and it runs once
        // because the cover is visible afterwards.
        if (coverLayout != null && coverLayout.getVisibility() == View.GONE) {
            countdownText.setVisibility(View.GONE);
            muteButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            coverLayout.setVisibility(View.VISIBLE);
        }
    }

    // 显示跳过按钮 点击后暂停播放并弹出确认框
    private void showJumpButton() {
        if (jumpButton != null) {
            jumpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback is stopped and the countdown paused before the dialog opens, so no
                    // reward can be earned while it shows.
                    if (videoView != null) {
                        // State 3 is treated as playing, so it is paused and can resume. In any
                        // other state the player is released, which is why onCancel falls back to
                        // start.
                        if (videoView.getCurrentState() == 3) {
                            try {
                                videoView.pause();
                            } catch (Exception e) {
                            }
                            if (countDownTimer != null) {
                                countDownTimer.pause();
                            }
                        } else {
                            try {
                                videoView.release();
                            } catch (Exception e) {
                            }
                            if (countDownTimer != null) {
                                countDownTimer.pause();
                            }
                        }
                    }
                    // Raised before the dialog so onPause and onResume do not restart playback
                    // behind it.
                    jumpDialogShowing = true;
                    ConfirmDialog.show(RewardVideoLandscapeActivity.this, getString(R.string.ad_video_jump_hint),
                            getString(R.string.ad_video_jump_cancel), getString(R.string.ad_video_jump_confirm),
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    try {
                                        videoView.release();
                                    } catch (Exception e) {
                                    }
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                    }
                                    jumped = true;
                                    jumpDialogShowing = false;
                                    showCover();
                                    AdTracker.trackJump(ad);
                                }

                                @Override
                                public void onCancel() {
                                    if (videoView != null) {
                                        if (videoView.getCurrentState() == 4) {
                                            try {
                                                videoView.resume();
                                            } catch (Exception e) {
                                            }
                                            if (countDownTimer != null) {
                                                countDownTimer.resume();
                                            }
                                        } else {
                                            if (countDownTimer != null) {
                                                countDownTimer.resume();
                                            }
                                            try {
                                                videoView.start();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    jumpDialogShowing = false;
                                }
                            });
                }
            });
            jumpButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both messages reach this method through the MessageHandler built in the field initializer.
     */
    @Override
    public final void handleMessage(Message msg) {
        // MSG_TIMEOUT is the load timeout sent from onCreate. MSG_WOBBLE is the wobble repeat sent
        // from onAnimationEnd.
        if (msg.what == RewardVideoActivity.MSG_TIMEOUT) {
            // 视频超时
            AdTracker.trackError(ad, 60012, "视频加载超时");
            // The overridden finish() also reports onAdClose, so a timeout closes the ad for the
            // listener.
            Toast.makeText(this, getString(R.string.ad_video_timeout), Toast.LENGTH_LONG).show();
            this.finish();
        } else if (msg.what == RewardVideoActivity.MSG_WOBBLE) {
            // Both views are null until showCover has built the cover. A stray MSG_WOBBLE before
            // that is ignored.
            if (coverActionButton != null && wobbleAnimation != null) {
                coverActionButton.startAnimation(wobbleAnimation);
            }
        }
    }

    @Override
    protected void onResume() {
        // Landscape is requested again on each resume, before the superclass call.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onResume();
        // After the reward, the skip, or with the skip dialog open, resuming leaves the player
        // alone.
        if (!jumped && !jumpDialogShowing) {
            if (videoView.getCurrentState() == 4) {
                try {
                    videoView.resume();
                } catch (Exception e) {
                }
                if (countDownTimer != null) {
                    countDownTimer.resume();
                }
            } else {
                // Before preparation the timer is left alone and only start() is called; the timer
                // starts later from onPrepared.
                if (countDownTimer != null && videoPrepared) {
                    countDownTimer.resume();
                }
                try {
                    videoView.start();
                } catch (Exception e) {
                }
            }
        }

        // 如果是下载任务 返回时若用户安装 则还原按钮状态
        int adType = ad.interactionType;
        // onResume checks whether the app was installed, or its package file downloaded, while the
        // user was away.
        String packageName = ad.content.app.packageName;
        // The package file is looked for as <package>.apk in ad_cache under the external cache
        // directory.
        File folder = new File(getBaseContext().getExternalCacheDir(), "ad_cache");
        File existingApk = new File(folder, packageName + ".apk");
        if (adType == 5) {
            // An installed app switches both buttons to launch text; a finished file on disk sets
            // state 2 and install text.
            if (ApkInstaller.isInstalled(this, packageName)) {
                if (bottomActionButton != null) {
                    bottomActionButton.setCurrentText(getResources().getString(R.string.ad_interaction_launch));
                }
                if (coverActionButton != null) {
                    coverActionButton.setCurrentText(getResources().getString(R.string.ad_notification_launch));
                }
            } else if (existingApk.exists()) {
                downloadState = 2;
                if (bottomActionButton != null) {
                    bottomActionButton.setCurrentText(getResources().getString(R.string.ad_interaction_install));
                }
                if (coverActionButton != null) {
                    coverActionButton.setCurrentText(getResources().getString(R.string.ad_notification_install));
                }
            }
        }

        // Reports the time since the last onPause, for example a pause at 10000 ms and a resume at
        // 25000 ms reports 15000; it is skipped on the first resume and after finish(), when the
        // timestamp is 0.
        if (lastResumeTime != 0) {
            AdTracker.trackDuration(1, 1, System.currentTimeMillis() - lastResumeTime);
        }
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: state 3 is paused so it can resume, any other state is stopped, and
        // the countdown is paused in both cases.
        if (!jumped && !jumpDialogShowing) {
            if (videoView.getCurrentState() == 3) {
                try {
                    videoView.pause();
                } catch (Exception e) {
                }
                if (countDownTimer != null) {
                    countDownTimer.pause();
                }
            } else {
                try {
                    videoView.stop();
                } catch (Exception e) {
                }
                if (countDownTimer != null) {
                    countDownTimer.pause();
                }
            }
        }
        // Reports the time since the last onResume, with 0 rather than 1 as the second argument.
        if (lastResumeTime != 0) {
            AdTracker.trackDuration(1, 0, System.currentTimeMillis() - lastResumeTime);
        }
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending MSG_TIMEOUT and MSG_WOBBLE messages are removed so they cannot act on a destroyed
        // activity. The fields are then nulled, so nothing may run after this.
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Unlike the other calls to release(), this one is not wrapped in a try.
        if (videoView != null) {
            videoView.release();
        }
        // Stopping the wobble here ends the animation that MSG_WOBBLE would otherwise keep
        // restarting.
        if (coverActionButton != null) {
            coverActionButton.clearAnimation();
        }
        countDownTimer = null;
        videoView = null;
        ad = null;
        coverLayout = null;
        interactionListener = null;
        downloadListener = null;
    }

    /**
     * Back does nothing, so the screen closes only through the close views, a playback error, the
     * load timeout or an early finish in onCreate.
     */
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        // Every finish() after the listener is assigned reports onAdClose, with any listener
        // exception printed instead of thrown.
        if (interactionListener != null) {
            try {
                interactionListener.onAdClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.finish();
        // Clearing the timestamp makes the following onPause skip its duration report.
        lastResumeTime = 0;
    }

}
