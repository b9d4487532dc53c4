/*
 * Shows a cached reward video ad full screen in portrait, with a countdown, a mute toggle, a
 * bottom info bar, and an end cover once playback ends. onCreate takes the ad from
 * RewardVideoAdHelper's cache, builds the views in initViews and arms a load timeout. The player's
 * prepared callback cancels that timeout and starts the countdown. The reward is granted once, by
 * whichever of video completion or countdown finish comes first, and showEndCover then swaps the
 * playing controls for the cover. The rewarded and jumping flags, shared with JumpClickListener,
 * decide whether onPause and onResume touch the player and countdown.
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
import com.pelridex.sdk.ad.model.AdData;
import com.pelridex.sdk.ad.model.AdEntry;
import com.pelridex.sdk.ad.widget.AdCountDownTimer;
import com.pelridex.sdk.ad.tracker.AdTracker;
import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.utils.MessageHandler;

import java.io.File;

/** 竖版激励视频页 */
public class RewardVideoActivity extends Activity implements MessageHandler.HandlerCallback {
    /**
     * Sent once from onCreate with a delay equal to the ad's load timeout. onPrepared removes it,
     * so it fires only if playback never became ready within that time. Like MSG_WOBBLE, it is
     * package-private because the landscape screen sends it too.
     */
    static final int MSG_TIMEOUT = 201;
    /**
     * Sent 3000 ms after each wobble ends, which keeps the cover button animating until onDestroy
     * clears the handler.
     */
    static final int MSG_WOBBLE = 2012;

    /**
     * The views below are looked up in initViews, or in showEndCover for the cover and close
     * views. They are package-visible so JumpClickListener and the nested listeners can read them.
     */
    UniversalVideoView videoView;
    ProgressBar loadingBar;
    TextView countdownText;
    ImageView muteButton;
    View bottomBar;
    private View bottomBarApp;
    private View bottomBarInfo;
    TextView bottomBarAction;
    ImageView coverImage;
    RelativeLayout coverLayout;
    View coverApp;
    View coverInfo;
    TextView coverAction;
    View closeWrapper;
    View closeButton;
    View jumpButton;

    // 倒计时
    AdCountDownTimer countDownTimer;
    // 倒数播放完后的Action Wobble颤动动画
    Animation wobbleAnimation;
    // 是否已加载完毕并成功开始播放
    boolean videoPrepared;

    /**
     * Null until onCreate finds a valid cached ad, and onDestroy nulls it again. Every use reads
     * item 0 of content.materials.
     */
    AdData adData;
    /**
     * Both come from the cache entry in onCreate and are cleared in onDestroy. interactionListener
     * receives the show, click, reward, complete and close callbacks.
     */
    WNRewardVideoAd.InteractionListener interactionListener;
    WNAdDownloadListener downloadListener;

    // 是否已结束播放（获得奖励或跳过）
    boolean rewarded;
    /**
     * True while the skip dialog is open. While this flag or rewarded is set, onPause and onResume
     * leave the player and countdown alone.
     */
    boolean jumping;
    // 默认是否静音
    boolean muted;

    /**
     * Zero means there is no reference point yet. Because of this, the first onResume after
     * creation reports no duration, and neither does an onPause that follows finish().
     */
    private long lastResumeTime = 0;

    /**
     * Shared by the load timeout, the delayed loading indicator, the skip-button posts and the
     * wobble loop. onPrepared and onDestroy both drop everything pending with one
     * removeCallbacksAndMessages(null).
     */
    final MessageHandler handler = new MessageHandler(this);

    /**
     * showTracked guards the bottom-bar trackAction with 0, and coverTracked guards the cover one
     * with 1, so each is sent at most once per instance.
     */
    private boolean showTracked;
    boolean coverTracked;

    /**
     * Handles the messages this activity's handler receives: MSG_TIMEOUT from onCreate and
     * MSG_WOBBLE from WobbleListener. Any other what value is ignored.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Reports the timeout with its error code and tells the user. It then finishes, which also
        // notifies onAdClose through the finish override.
        if (msg.what == MSG_TIMEOUT) {
            AdTracker.trackError(adData, 60012, "视频加载超时");
            Toast.makeText(this, getString(R.string.ad_video_timeout), Toast.LENGTH_LONG).show();
            finish();
        } else if (msg.what == MSG_WOBBLE) {
            // Restarts the cover button animation. When that run ends, WobbleListener schedules
            // the next MSG_WOBBLE.
            if (coverAction != null && wobbleAnimation != null) {
                coverAction.startAnimation(wobbleAnimation);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature request has to come before setContentView, as the framework requires. The
        // window flags make the ad full screen and let it show over the lock screen and turn the
        // screen on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.ad_activity_reward_video);

        // 获取缓存广告
        String cacheKey = getIntent().getStringExtra("ad_cache_index");
        // If no entry exists for the key, or its ad fails isValidAd, the activity finishes at once
        // with no listener set, so no onAdClose is sent.
        AdEntry cache = RewardVideoAdHelper.takeCachedAd(cacheKey);
        if (cache != null && RewardVideoAdHelper.isValidAd(cache.adData)) {
            // The ad and both listeners come from the cache entry. The load timeout below is
            // loadTimeout × 1000 truncated to ms, e.g. 15.5 s gives 15500 ms.
            adData = cache.adData;
            interactionListener = cache.getInteractionListener();
            downloadListener = cache.getDownloadListener();

            // 视频加载超时时间
            final long timeout = (long) (adData.content.materials.get(0).loadTimeout * 1000.0);

            // 初始化UI
            initViews();

            // onAdShow runs after the views exist and before the timeout is armed. An exception
            // thrown by the listener is only printed and does not stop the screen.
            if (interactionListener != null) {
                try {
                    interactionListener.onAdShow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 视频加载超时
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);

        } else {
            finish();
        }
    }



    /** 初始化UI */
    private void initViews() {
        // 获取UI控件
        videoView = findViewById(R.id.reward_ad_video);
        loadingBar = findViewById(R.id.reward_ad_loading);

        // 竖屏开始1s后显示加载视频loading
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 3: 播放中
                if (videoView.getCurrentState() != 3){
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

        // The duration is rounded up to whole seconds, e.g. 14.2 gives 15, so the countdown never
        // runs shorter than the material's duration.
        final int countdown = (int) Math.ceil(adData.content.materials.get(0).duration);

        //播放器初始化监听
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Clearing every pending message and callback cancels MSG_TIMEOUT and the delayed
                // loading runnable in one step.
                handler.removeCallbacksAndMessages(null);
                // 刚开始loading界面隐藏
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    loadingBar.setVisibility(View.GONE);
                }
                // 开始倒计时
                if (countDownTimer != null) {
                    // videoPrepared becomes true only here. onResume checks it before resuming the
                    // countdown, so the countdown does not run until playback has been ready at
                    // least once.
                    countDownTimer.start();
                    videoPrepared = true;
                }
                // 更新静音图标
                if (muted) {
                    muteButton.setImageResource(R.mipmap.ad_video_mute_off);
                } else {
                    muteButton.setImageResource(R.mipmap.ad_video_mute_on);
                }
            }
        });

        //播放完成处理
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // isDestroyed exists only from API 17, so the version check has to come first.
                // After finish or destroy, the callback does nothing.
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
                    return;
                }

                // rewarded is shared with the countdown's onFinish and the skip confirm, so
                // onRewardVerify, onVideoComplete and the complete and reward tracking happen at
                // most once.
                if (!rewarded) {
                    rewarded = true;

                    showEndCover();

                    if (interactionListener != null) {
                        // The reward is reported as verified, with 0 and an empty string for the
                        // other two arguments, and onVideoComplete follows. Tracking below runs
                        // even when no listener is set.
                        interactionListener.onRewardVerify(true, 0, "");
                        interactionListener.onVideoComplete();
                    }

                    AdTracker.trackComplete(adData);
                    AdTracker.trackReward(adData);
                }
            }
        });

        //播放器错误监听
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // 隐藏loading视图
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    loadingBar.setVisibility(View.GONE);
                }
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
                    return false;
                }

                // 错误上报
                AdTracker.trackError(adData, 60009, "reward video(portrait) play error: " + what + " " + extra);

                // The player's what and extra codes are logged as well as tracked, e.g. what 1 and
                // extra -1004 produce "play error: 1 -1004".
                Log.e("LAD_LOG", "reward video(portrait) play error: " + what + " " + extra);

                // finish() runs before false is returned. If a completion callback follows the
                // error, its isFinishing() guard keeps it from granting the reward.
                finish();
                return false;
            }
        });


        //设置视频地址
        File videoCacheDir = new File(getApplication().getCacheDir(), "ad_cache");
        // The video source is resolved through HttpUtil.getCachedPath against an ad_cache folder
        // in the app's cache directory. The cover image further down loads through the same
        // folder.
        String videoUrl = HttpUtil.getCachedPath(videoCacheDir, adData.content.materials.get(0).videoUrl);
        videoView.setVideoPath(videoUrl);
        videoView.requestFocus();
        videoView.setAdInfo(adData.adId, adData.requestId, adData.slotId);

        // 倒计时
        countdownText = findViewById(R.id.reward_ad_countdown);
        countdownText.setVisibility(View.VISIBLE);
        // The timer runs for countdown × 1000 ms, e.g. 15 gives 15000. It is only created here;
        // onPrepared starts it for the first time.
        countDownTimer = new AdCountDownTimer(countdown * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks that arrive after finishing or destroy skip both the label update and the
                // skip check.
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
                    return;
                }

                // The label shows whole seconds left, truncated, e.g. 9800 ms left shows 9.
                String timerStr = String.format(getString(R.string.red_packet_dialog_timer),
                        millisUntilFinished / 1000);
                countdownText.setText(timerStr);

                // 到达可跳过时间后显示跳过按钮
                int skipDelay = adData.content.materials.get(0).skipDelay;
                // Whole seconds left are compared with countdown minus skipDelay in whole seconds.
                // For example, countdown 15 with skipDelay 5000, or 5500 after integer division,
                // shows the skip button when 10 seconds remain. A skipDelay of 0 or below never
                // shows it.
                if (skipDelay > 0 && millisUntilFinished/1000 == countdown - skipDelay/1000) {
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

                // Follows the same one-time reward path as onCompletion. Here the player is also
                // released, because the countdown reached its end rather than the video.
                if (!rewarded) {
                    rewarded = true;

                    showEndCover();

                    if (interactionListener != null) {
                        interactionListener.onRewardVerify(true, 0, "");
                        interactionListener.onVideoComplete();
                    }

                    AdTracker.trackComplete(adData);
                    AdTracker.trackReward(adData);

                    try {
                        // A release failure is ignored, since the cover is already showing.
                        videoView.release();
                    } catch (Exception e) {}
                }
            }
        };

        // 静音开关
        muteButton = findViewById(R.id.reward_ad_mute);
        muteButton.setImageResource(muted ? R.mipmap.ad_video_mute_off : R.mipmap.ad_video_mute_on);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips muted and sets both player volumes to 0 when muted or 1
                // otherwise. onPrepared repaints the icon from the same flag.
                muted = !muted;
                float volume = muted ? 0 : 1;
                videoView.setPlayVolume(volume, volume);
                // 更新静音
                if (muted) {
                    muteButton.setImageResource(R.mipmap.ad_video_mute_off);
                } else {
                    muteButton.setImageResource(R.mipmap.ad_video_mute_on);
                }
            }
        });

        // 底部Bar
        int adType = adData.interactionType;
        // The bar's app row and info row are exclusive: each branch below shows one and hides the
        // other.
        bottomBar = findViewById(R.id.reward_ad_bottom_bar);
        bottomBarApp = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app);
        bottomBarInfo = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info);
        bottomBarAction = bottomBar.findViewById(R.id.reward_ad_bottom_bar_action);
        
        // Reported before the bar is filled in, using 0 here where showEndCover uses 1.
        if (!showTracked) {
            AdTracker.trackAction(adData, 0);
            showTracked = true;
        }

        // 5: 下载, 9: 微信号, 12: 公众号, 10: 支付宝, 11: QQ
        if (adType == 5) {
            // app logo
            ImageView appIcon = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            // Type 5 fills the app row with a loaded icon, the app name, a star image and a
            // comment count. An empty iconUrl hides the icon instead of loading one.
            String iconUrl = adData.content.materials.get(0).iconUrl;
            if (TextUtils.isEmpty(iconUrl)) {
                appIcon.setVisibility(View.GONE);
            } else {
                // app logo
                File imageCacheDir = new File(getApplicationContext().getCacheDir(), "ad_cache");
                HttpUtil.loadImage(iconUrl, imageCacheDir, appIcon);
                appIcon.setVisibility(View.VISIBLE);
            }
            // app name
            TextView appName = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(adData.content.app.appName);

            // app score
            ImageView appScore = findViewById(R.id.reward_ad_bottom_bar_app_score);
            // The rating is truncated to an int before getStarIconRes picks the star image, e.g.
            // 4.7 becomes 4.
            int scoreLevel = (int) adData.content.materials.get(0).rating;
            appScore.setImageResource(RewardVideoAdHelper.getStarIconRes(scoreLevel));
            appScore.setVisibility(View.VISIBLE);

            // app comments
            TextView appComments = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComments.setText(String.format(getString(R.string.ad_comment_number), adData.content.materials.get(0).commentCount));

            // show app info
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);

            // button to download
            bottomBarAction.setText(R.string.free_download);
            bottomBarAction.setTextColor(getResources().getColor(R.color.sdk_primary_color));
            bottomBarAction.setBackgroundResource(R.drawable.ad_btn_download_bg);

        }else  if (adType == 9) {
            // app logo
            ImageView appIcon = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            // Types 9, 12, 10 and 11 share one pattern: a fixed icon and label, no rating, the
            // account in the comment line, and an action button with its own text, color and
            // background per type.
            appIcon.setImageResource(R.mipmap.ad_video_app_wechat);
            appIcon.setVisibility(View.VISIBLE);
            // app name
            TextView appName = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(R.string.ad_video_wechat_number);

            // app score
            ImageView appScore = findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setVisibility(View.GONE);

            // app comments
            TextView appComments = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComments.setText(adData.content.materials.get(0).account);

            // show app info
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);

            // action button
            bottomBarAction.setText(R.string.add_now);
            bottomBarAction.setTextColor(getResources().getColor(R.color.wechat_primary_color));
            bottomBarAction.setBackgroundResource(R.drawable.ad_btn_open_wechat_bg);

        }  else if (adType == 12) {
            // app logo
            ImageView appIcon = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            appIcon.setImageResource(R.mipmap.ad_video_app_wechat);
            appIcon.setVisibility(View.VISIBLE);
            // app name
            TextView appName = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(R.string.ad_video_wepub_number);

            // app score
            ImageView appScore = findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setVisibility(View.GONE);

            // app comments
            TextView appComments = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComments.setText(adData.content.materials.get(0).account);

            // show app info
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);

            // action button
            bottomBarAction.setText(R.string.follow_now);
            bottomBarAction.setTextColor(getResources().getColor(R.color.wechat_primary_color));
            bottomBarAction.setBackgroundResource(R.drawable.ad_btn_open_wechat_bg);

        }  else if (adType == 10) {
            // app logo
            ImageView appIcon = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            appIcon.setImageResource(R.mipmap.ad_video_app_alipay);
            appIcon.setVisibility(View.VISIBLE);
            // app name
            TextView appName = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(R.string.ad_video_alipay_number);

            // app score
            ImageView appScore = findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setVisibility(View.GONE);

            // app comments
            TextView appComments = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComments.setText(adData.content.materials.get(0).account);

            // show app info
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);

            // action button
            bottomBarAction.setText(R.string.follow_now);
            bottomBarAction.setTextColor(getResources().getColor(R.color.alipay_primary_color));
            bottomBarAction.setBackgroundResource(R.drawable.ad_btn_open_alipay_bg);

        }  else if (adType == 11) {
            // app logo
            ImageView appIcon = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            appIcon.setImageResource(R.mipmap.ad_video_app_qq);
            appIcon.setVisibility(View.VISIBLE);
            // app name
            TextView appName = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            appName.setText(R.string.ad_video_qq_number);

            // app score
            ImageView appScore = findViewById(R.id.reward_ad_bottom_bar_app_score);
            appScore.setVisibility(View.GONE);

            // app comments
            TextView appComments = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            appComments.setText(adData.content.materials.get(0).account);

            // show app info
            bottomBarApp.setVisibility(View.VISIBLE);
            bottomBarInfo.setVisibility(View.GONE);

            // action button
            bottomBarAction.setText(R.string.inquire_now);
            bottomBarAction.setTextColor(getResources().getColor(R.color.qq_primary_color));
            bottomBarAction.setBackgroundResource(R.drawable.ad_btn_open_qq_bg);

        } else {
            // Any other type uses the info row instead of the app row, and its action reads
            // view_detail.
            TextView infoTitle = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info_title);
            TextView infoDescription = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info_description);

            // The source name is appended only when WNAdSdk.isDebug() is true, falling back to
            // "(ADX)" when platform is empty.
            String adxName = "(ADX)";
            if (!TextUtils.isEmpty(adData.platform)) {
                adxName = "(" + adData.platform + ")";
            }
            // With a title, the description moves to the second line behind the ad_text label in
            // parentheses. Without one, the description becomes the title and the second line
            // shows only the label.
            if (!TextUtils.isEmpty(adData.content.materials.get(0).title)) {
                infoTitle.setText(adData.content.materials.get(0).title);
                infoDescription.setText("(" + getString(R.string.ad_text) + ")" + adData.content.materials.get(0).description + (WNAdSdk.isDebug()? adxName : ""));
            } else {
                infoTitle.setText(adData.content.materials.get(0).description);
                infoDescription.setText(getString(R.string.ad_text) + (WNAdSdk.isDebug()? adxName : ""));
            }

            bottomBarApp.setVisibility(View.GONE);
            bottomBarInfo.setVisibility(View.VISIBLE);

            bottomBarAction.setText(R.string.view_detail);
            bottomBarAction.setTextColor(getResources().getColor(R.color.sdk_primary_color));
            bottomBarAction.setBackgroundResource(R.drawable.ad_btn_download_bg);
        }

        // A tap anywhere on the bar notifies onAdClick and then calls handleAdClick with the bar
        // as the view and 0, the same value its trackAction used.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interactionListener != null) {
                    interactionListener.onAdClick();
                }
                RewardVideoAdHelper.handleAdClick(bottomBar, adData, 0, downloadListener);
            }
        });

        // 跳过
        jumpButton = findViewById(R.id.reward_ad_jump);

        // 结束终屏
        coverImage = findViewById(R.id.reward_ad_cover_img);
        String imageUrl = adData.content.materials.get(0).coverUrl;
        if (!TextUtils.isEmpty(imageUrl)) {
            // An empty coverUrl leaves the cover image unloaded. showEndCover only changes the
            // view's visibility.
            HttpUtil.loadImage(imageUrl, videoCacheDir, coverImage);
        }

        // 上报展示跟踪
        AdTracker.trackExpose(adData);

    }

    /** 显示结束终屏 */
    void showEndCover() {
        // 出现结束终屏
        if (coverImage != null) {
            // coverImage is made visible on every call. The cover content below is built only on
            // the first call, because coverLayout stays non-null afterwards until onDestroy.
            coverImage.setVisibility(View.VISIBLE);
        }

        // 加载结束终屏
        if (coverLayout == null) {
            // The cover repeats the bottom bar's type switch. The app-row branches show coverApp,
            // and any other type shows coverInfo instead.
            int adType = adData.interactionType;

            coverLayout = findViewById(R.id.reward_ad_cover);
            coverApp = coverLayout.findViewById(R.id.reward_ad_cover_app);
            coverInfo = coverLayout.findViewById(R.id.reward_ad_cover_info);
            coverAction = coverLayout.findViewById(R.id.reward_ad_cover_action);

            if (!coverTracked) {
                AdTracker.trackAction(adData, 1);
                coverTracked = true;
            }

            // 5: 下载, 9: 微信号, 12: 公众号, 10: 支付宝, 11: QQ
            if (adType == 5) {
                // 下载详情显示在应用列表
                ImageView appIcon = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                String iconUrl = adData.content.materials.get(0).iconUrl;
                if (TextUtils.isEmpty(iconUrl)) {
                    appIcon.setVisibility(View.GONE);
                } else {
                    // app logo
                    File imageCacheDir = new File(getApplicationContext().getCacheDir(), "ad_cache");
                    HttpUtil.loadImage(iconUrl, imageCacheDir, appIcon);
                }
                // app name
                TextView appName = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                appName.setText(adData.content.app.appName);

                // app score
                ImageView appScore = findViewById(R.id.reward_ad_cover_app_score);
                int scoreLevel = (int) adData.content.materials.get(0).rating;
                appScore.setImageResource(RewardVideoAdHelper.getStarIconRes(scoreLevel));
                appScore.setVisibility(View.VISIBLE);

                // app comments
                TextView appComments = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                appComments.setText(String.format(getString(R.string.ad_comment_number), adData.content.materials.get(0).commentCount));

                // show app info
                coverApp.setVisibility(View.VISIBLE);

                // button to download
                coverAction.setText(R.string.free_download);
                coverAction.setBackgroundResource(R.drawable.ad_btn_download_select_bg);

            }else if(adType == 9) {
                // app logo
                ImageView appIcon = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                appIcon.setImageResource(R.mipmap.ad_video_app_wechat);
                // app name
                TextView appName = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                // On the cover, the label and account share the name line and the title fills
                // the comment line; the bottom bar shows account in the comment line instead.
                appName.setText(getResources().getString(R.string.ad_video_wechat_number) + " "+ adData.content.materials.get(0).account);

                // app score
                ImageView appScore = findViewById(R.id.reward_ad_cover_app_score);
                appScore.setVisibility(View.GONE);

                // app comments
                TextView appComments = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                appComments.setText(adData.content.materials.get(0).title);

                // show app info
                coverApp.setVisibility(View.VISIBLE);

                // action button
                coverAction.setText(R.string.add_now);
                coverAction.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);

            }  else if(adType == 12) {
                // app logo
                ImageView appIcon = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                appIcon.setImageResource(R.mipmap.ad_video_app_wechat);
                // app name
                TextView appName = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                appName.setText(getResources().getString(R.string.ad_video_wepub_number) + " "+ adData.content.materials.get(0).account);

                // app score
                ImageView appScore = findViewById(R.id.reward_ad_cover_app_score);
                appScore.setVisibility(View.GONE);

                // app comments
                TextView appComments = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                appComments.setText(adData.content.materials.get(0).title);

                // show app info
                coverApp.setVisibility(View.VISIBLE);

                // action button
                coverAction.setText(R.string.follow_now);
                coverAction.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);

            }  else if(adType == 10) {
                // app logo
                ImageView appIcon = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                appIcon.setImageResource(R.mipmap.ad_video_app_alipay);
                // app name
                TextView appName = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                appName.setText(getResources().getString(R.string.ad_video_alipay_number) + " "+ adData.content.materials.get(0).account);

                // app score
                ImageView appScore = findViewById(R.id.reward_ad_cover_app_score);
                appScore.setVisibility(View.GONE);

                // app comments
                TextView appComments = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                appComments.setText(adData.content.materials.get(0).title);

                // show app info
                coverApp.setVisibility(View.VISIBLE);

                // action button
                coverAction.setText(R.string.follow_now);
                coverAction.setBackgroundResource(R.drawable.ad_btn_open_alipay_select_bg);

            }  else if(adType == 11) {
                // app logo
                ImageView appIcon = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                appIcon.setImageResource(R.mipmap.ad_video_app_qq);
                // app name
                TextView appName = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                appName.setText(getResources().getString(R.string.ad_video_qq_number)+ " "+ adData.content.materials.get(0).account);

                // app score
                ImageView appScore = findViewById(R.id.reward_ad_cover_app_score);
                appScore.setVisibility(View.GONE);

                // app comments
                TextView appComments = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                appComments.setText(adData.content.materials.get(0).title);

                // show app info
                coverApp.setVisibility(View.VISIBLE);

                // action button
                coverAction.setText(R.string.inquire_now);
                coverAction.setBackgroundResource(R.drawable.ad_btn_open_qq_select_bg);

            }else {

                // For other types, the info line takes the title, or the description when the
                // title is empty, and the action offers view_detail.
                coverApp.setVisibility(View.GONE);
                coverInfo.setVisibility(View.VISIBLE);

                TextView infoTitle = coverInfo.findViewById(R.id.reward_ad_cover_info_detail);
                if (!TextUtils.isEmpty(adData.content.materials.get(0).title)) {
                    infoTitle.setText(adData.content.materials.get(0).title);
                } else {
                    infoTitle.setText(adData.content.materials.get(0).description);
                }

                // button to show detail
                coverAction.setText(R.string.view_detail);
                coverAction.setBackgroundResource(R.drawable.ad_btn_download_select_bg);
            }

            // 动画
            wobbleAnimation = AnimationUtils.loadAnimation(this, R.anim.wobble);
            wobbleAnimation.setAnimationListener(new WobbleListener(this));
            coverAction.startAnimation(wobbleAnimation);

            closeWrapper = findViewById(R.id.reward_ad_close_wrapper);
            // The wrapper closes without trackClose. It pauses a player in state 3, or stops and
            // releases it in any other state, pauses the countdown either way, and finishes.
            closeWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (videoView != null) {
                        int currentState = videoView.getCurrentState();
                        if (currentState == 3) {
                            try {
                                videoView.pause();
                            } catch (Exception e) {}
                            if (countDownTimer != null) {
                                countDownTimer.pause();
                            }
                        } else {
                            try {
                                videoView.stop();
                                videoView.release();
                            } catch (Exception e) {}
                            if (countDownTimer != null) {
                                countDownTimer.pause();
                            }
                        }
                    }
                    finish();
                }
            });
            closeButton = findViewById(R.id.reward_ad_close);
            // The inner close button reports trackClose through CloseClickListener before
            // finishing. Cover taps go to CoverClickListener.
            closeButton.setOnClickListener(new CloseClickListener(this));

            // 点击终屏跳转广告
            coverLayout.setOnClickListener(new CoverClickListener(this));
        }

        // 隐藏播放中控件，显示结束终屏
        if (coverLayout  != null && coverLayout.getVisibility() == View.GONE) {
            countdownText.setVisibility(View.GONE);
            muteButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            coverLayout.setVisibility(View.VISIBLE);
        }
    }

    /** 显示跳过按钮 */
    void showJumpButton() {
        if (jumpButton != null) {
            // Each call installs a fresh JumpClickListener before showing the button, so a
            // repeated post only replaces the listener.
            jumpButton.setOnClickListener(new JumpClickListener(this));
            jumpButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
		//重写onResume 强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
        // When neither rewarded nor jumping is set, a player in state 4 resumes in place. Any
        // other state restarts with start(), and the countdown is resumed only if onPrepared has
        // already run once.
        if (!rewarded && !jumping) {
            // 4: 已暂停
            if (videoView.getCurrentState() == 4) {
                try {
                    videoView.resume();
                } catch (Exception e) {}
                if (countDownTimer != null) {
                    countDownTimer.resume();
                }
            } else {
                if (countDownTimer != null && videoPrepared) {
                    countDownTimer.resume();
                }
                try {
                    videoView.start();
                } catch (Exception e) {}
            }
        }

        // resume duration tracking
        if (lastResumeTime != 0) {
            // Each resume reports the time since the last pause, with 1 as the second argument.
            // The first resume after creation reports nothing because lastResumeTime is still 0.
            AdTracker.trackDuration(0, 1, System.currentTimeMillis() - lastResumeTime);
        }
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: a player in state 3 is paused and any other state is stopped. The
        // countdown is paused in both cases, so the next onResume can resume or restart it.
        if (!rewarded && !jumping) {
            // 3: 播放中
            if (videoView.getCurrentState() == 3) {
                try {
                    videoView.pause();
                } catch (Exception e) {}
                if (countDownTimer != null) {
                    countDownTimer.pause();
                }
            } else {
                try {
                    videoView.stop();
                } catch (Exception e) {}
                if (countDownTimer != null) {
                    countDownTimer.pause();
                }
            }
        }

        // pause duration tracking
        if (lastResumeTime != 0) {
            // Reports the time since the last resume, with 0 as the second argument. It then
            // stores now as the start of the paused span that the next onResume measures.
            AdTracker.trackDuration(0, 0, System.currentTimeMillis() - lastResumeTime);
        }
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping all handler messages first stops a pending timeout, loading runnable, skip post
        // or wobble from running against the views and data cleared below.
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (videoView != null) {
            videoView.release();
        }
        if (coverAction != null) {
            // Clearing the animation on the cover button stops the wobble run in progress.
            coverAction.clearAnimation();
        }
        countDownTimer = null;
        videoView = null;
        adData = null;
        coverLayout = null;
        interactionListener = null;
        downloadListener = null;
    }

    /** 不允许按back退出与返回 */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        // The timeout, a play error and both close controls all exit through this override, so
        // onAdClose is sent before the framework finish. An exception from the listener is only
        // printed.
        if (interactionListener != null) {
            try {
                interactionListener.onAdClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.finish();
        // Zeroing lastResumeTime keeps the onPause that follows from reporting a duration.
        lastResumeTime = 0;
    }

    /** 关闭。 */
    static final class CloseClickListener implements View.OnClickListener {
        final RewardVideoActivity activity;

        CloseClickListener(RewardVideoActivity activity) {
            this.activity = activity;
        }

        public final void onClick(View view) {
            try {
                // trackClose has its own try, so a failure there still lets the activity finish.
                AdTracker.trackClose(this.activity.adData);
            } catch (Exception e) {
            }
            this.activity.finish();
        }
    }

    /** 查看详情 */
    static final class CoverClickListener implements View.OnClickListener {
        final RewardVideoActivity activity;

        CoverClickListener(RewardVideoActivity activity) {
            this.activity = activity;
        }

        public final void onClick(View view) {
            if (this.activity.interactionListener != null) {
                this.activity.interactionListener.onAdClick();
            }
            // Notifies onAdClick, then calls handleAdClick with bottomBarAction as the view and 1,
            // matching the cover's trackAction. The bottom bar instead passes itself and 0.
            RewardVideoAdHelper.handleAdClick(this.activity.bottomBarAction, this.activity.adData, 1, this.activity.downloadListener);
        }
    }

    /** 颤动动画结束后延时再次播放。 */
    static final class WobbleListener implements Animation.AnimationListener {
        final RewardVideoActivity activity;

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Schedules the next wobble 3000 ms later on the activity's handler. handleMessage
            // then restarts the animation, and that run ends here again.
            activity.handler.sendEmptyMessageDelayed(RewardVideoActivity.MSG_WOBBLE, 3000);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        WobbleListener(RewardVideoActivity activity) {
            this.activity = activity;
        }
    }
}
