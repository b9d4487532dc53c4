/*
 * Loads reward-video ads, holds them until something takes them by key, and handles what follows a
 * click. loadRewardVideoAd reports a slot event, requests an ad over HTTP and parses the first
 * bid. If that bid is a playable video, it is cached, either in this process's map or through the
 * content provider when multi-process support is on, before onLoad fires and the video is
 * prefetched. The ad cache, the pending-install map and the last clicked H5 ad are static state
 * shared by all calls. handleAdClick branches on interaction type into a web page, a background
 * download, or a copy-and-open dialog, and launchInstalledApp consumes what putPendingAd stored
 * for a package.
 */
package com.pelridex.sdk.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelridex.sdk.R;
import com.pelridex.sdk.WNAdDownloadListener;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.WNAdSlot;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.model.AdData;
import com.pelridex.sdk.ad.model.AdEntry;
import com.pelridex.sdk.ad.dialog.ConfirmDialog;
import com.pelridex.sdk.ad.dialog.DismissListener;
import com.pelridex.sdk.ad.dialog.OpenAppListener;
import com.pelridex.sdk.ad.component.DownloadService;
import com.pelridex.sdk.ad.component.WNContentProvider;
import com.pelridex.sdk.ad.tracker.AdTracker;
import com.pelridex.sdk.ad.tracker.ReportHandler;
import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.video.RewardVideoActivity;
import com.pelridex.sdk.ad.video.RewardVideoLandscapeActivity;
import com.pelridex.sdk.ad.web.X5WebViewActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RewardVideoAdHelper {

    /**
     * Keyed by AdEntry.getId(). It stays null until the first cacheAd creates it as a
     * ConcurrentHashMap, and takeCachedAd treats null as empty.
     */
    private static Map<String, AdEntry> cachedRewardVideoAds;
    /**
     * Maps a package name to the ad behind that app. Keys are held weakly, as WeakHashMap does, so
     * an entry can disappear once nothing else references its key string.
     */
    private static Map<String, AdData> pendingAds = new WeakHashMap<>();
    /**
     * The last ad opened through the H5 branch of handleAdClick; each later H5 click overwrites
     * it.
     */
    private static AdData clickedAd;

    /**
     * Results arrive only through the listener: 60001 for a null slot, 60007 when the HTTP request
     * fails, 60008 when the response has no usable playable bid, otherwise onLoad with the cached
     * entry.
     */
    public static void loadRewardVideoAd(final WNAdSlot slot, final WNRewardVideoAd.RewardVideoAdListener listener) {
        if (slot == null) {
            listener.onError(60001, "激励视频广告配置错误");
            return;
        }

        if (slot != null) {
            Map<String, String> props = new HashMap<>();
            props.put("slot_id", slot.getSlotId());
            props.put("scene", "3"); // 激励视频场景
            ReportHandler.onEvent("ad_slot", props);
        }

        HttpUtil.requestAd(slot.getSlotId(), new HttpUtil.RequestListener() {
            @Override
            public final void onSucceed(String response) {
                // If the body is not valid JSON, these defaults stay at -1 and null, which sends
                // control to the 60008 branch.
                JSONArray bid = null;
                int code = -1;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt reads a missing code as 0, so then only the bid array decides
                    // success.
                    code = jsonObject.optInt("code");
                    bid = jsonObject.optJSONArray("bid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int errorCode = 0;

                if (code == 0 && bid != null && bid.length() > 0) {
                    // Only the first bid is used; any further bids are ignored.
                    AdData adDataItem = AdData.fromJson(bid.optJSONObject(0), slot.getSlotId());
                    if (adDataItem != null) {
                        // Orientation comes from the slot request, not from the response.
                        adDataItem.orientation = slot.getOrientation();
                        if (RewardVideoAdHelper.isPlayableAd(adDataItem)) {
                            AdEntry adEntry = new AdEntry();
                            adEntry.adData = adDataItem;
                            // In multi-process mode the entry travels as a Serializable in a
                            // Bundle to the provider method named by METHOD_CACHE_REWARD_VIDEO_AD.
                            // Without that mode or a context, it goes into this process's map.
                            if (WNAdSdk.supportMultiProcess() && WNAdSdk.getContext() != null) { // 多进程时通过ContentProvider缓存
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ad", adEntry);
                                WNContentProvider.call(WNAdSdk.getContext().getContentResolver(), Uri.parse(RewardVideoAdHelper.getProviderUri(WNAdSdk.getContext())), RewardVideoAdHelper.METHOD_CACHE_REWARD_VIDEO_AD, null, bundle);
                            } else {
                                RewardVideoAdHelper.cacheAd(adEntry);
                            }
                            // Caching happens before the fill event and onLoad, so the entry is
                            // already stored when the listener sees it.
                            ReportHandler.onEvent("ad_fill", AdTracker.buildParams(adDataItem));
                            if (listener != null) {
                                listener.onLoad(adEntry);
                            }
                            if (WNAdSdk.getContext() != null) { // 预下载素材到缓存目录
                                // Index 0 exists here because isPlayableAd required a non-empty
                                // materials list and a non-empty videoUrl. The file is prefetched
                                // into ad_cache under the app cache directory.
                                HttpUtil.downloadFile(adDataItem.content.materials.get(0).videoUrl, new File(WNAdSdk.getContext().getCacheDir(), "ad_cache"));
                            }
                        } else {
                            errorCode = 60008;
                        }
                    } else {
                        errorCode = 60008;
                    }
                } else {
                    errorCode = 60008;
                }
                // All three failure branches share one outcome: an error report and onError with
                // 60008.
                if (errorCode != 0) {
                    AdTracker.reportError(slot.getSlotId(), errorCode, "reward video response error");
                    if (listener != null) {
                        listener.onError(errorCode, "激励视频请求合法，广告暂时无填充");
                    }
                }

            }

            @Override
            public final void onFailed(int code, String msg) {
                // A request-level failure is reported as 60007, and the request's own message is
                // passed to the listener.
                AdTracker.reportError(slot.getSlotId(), 60007, "reward video request error: " + msg);
                if (listener != null) {
                    listener.onError(60007, msg);
                }
            }
        });
    }

    /**
     * Method name sent with the provider call that caches an entry across processes.
     */
    private static final String METHOD_CACHE_REWARD_VIDEO_AD = "method_cache_reward_video_ad";

    /**
     * 打开激励视频播放页面
     * @param type 横竖屏标记,0横屏,其他竖屏
     * @param adCacheIndex 缓存的键
     */
    public static void openRewardVideoActivity(Activity activity, int type, String adCacheIndex) {

        // Only 0 selects the landscape player; every other value selects the portrait one. The
        // cache key travels as the ad_cache_index extra.
        Intent intent = new Intent(activity, type == 0 ? RewardVideoLandscapeActivity.class : RewardVideoActivity.class);
        intent.putExtra("ad_cache_index", adCacheIndex);
        activity.startActivity(intent);
    }

    public static void cacheAd(AdEntry adEntry) {
        // The map is created on first use; a null entry is ignored, not stored.
        if (cachedRewardVideoAds == null) {
            cachedRewardVideoAds = new ConcurrentHashMap<>();
        }
        if (adEntry != null) {
            cachedRewardVideoAds.put(adEntry.getId(), adEntry);
        }
    }

    public static AdEntry takeCachedAd(String key) {
        // remove, not get, so each cached entry can be taken once; a second take with the same key
        // returns null.
        return cachedRewardVideoAds != null ? cachedRewardVideoAds.remove(key) : null;
    }

    public static boolean isValidAd(final AdData adData) {
        // Same structural checks as the start of isPlayableAd, without testing the material type
        // or video URL.
        return adData != null && adData.content != null && adData.content.action != null && adData.content.materials != null && adData.content.materials.size() != 0;
    }

    public static void putPendingAd(String pkgName, AdData adData) {
        // Empty package names and null ads are dropped without notice.
        if (TextUtils.isEmpty(pkgName) || adData == null) {
            return;
        }
        if (pendingAds == null) {
            pendingAds = new WeakHashMap<>();
        }
        pendingAds.put(pkgName, adData);
    }

    public static void launchInstalledApp(Context context, String pkgName) {

        if (pendingAds == null || pendingAds.size() <= 0) {
            return;
        }
        // Removing the entry means one stored ad is reported and launched at most once.
        AdData adData = pendingAds.remove(pkgName);

        if (adData != null) {

            // Installed tracking needs the tracking block, but the launch below does not.
            if (adData.content != null && adData.content.action != null && adData.content.action.tracking != null) {
                AdTracker.trackUrls(adData.content.action.tracking.installedUrls);
                ReportHandler.onEvent("ad_installed", AdTracker.buildParams(adData));
            }
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (launchIntent != null) {
                // NEW_TASK is required because the caller's context may not be an Activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }

    public static int getStarIconRes(int star) {
        // default shares case 0, so negative ratings and ratings above 5 show the zero-star image.
        switch (star) {
            default:
            case 0:
                return R.mipmap.ad_star_0;
            case 1:
                return R.mipmap.ad_star_1;
            case 2:
                return R.mipmap.ad_star_2;
            case 3:
                return R.mipmap.ad_star_3;
            case 4:
                return R.mipmap.ad_star_4;
            case 5:
                return R.mipmap.ad_star_5;
        }
    }

    /**
     * Every click first fires the click URLs and an ad_click event carrying clickType, then
     * branches on interactionType. 1 opens the landing URL in a web activity, 5 downloads the app,
     * and 9 to 12 copy text and offer to open another app; any other type is only tracked.
     */
    public static void handleAdClick(final View view, final AdData ad, int clickType, final WNAdDownloadListener adDownloadListener) {

        AdData.AdAction adAction = ad.content.action;
        String packageName = ad.content.app.packageName;
        int adType = ad.interactionType;
        
        if (ad != null && ad.content != null && ad.content.action != null) {
            AdTracker.trackUrls(ad.content.action.clickUrls);
        }
        Map<String, String> map = AdTracker.buildParams(ad);
        map.put("click_type", String.valueOf(clickType));
        ReportHandler.onEvent("ad_click", map);

        if (adType == 1) { // h5
            // Kept for getClickedAd until clearClickedAd or the next H5 click replaces it.
            RewardVideoAdHelper.clickedAd = ad;
            Intent intent = new Intent(view.getContext(), X5WebViewActivity.class);

            intent.putExtra("url", adAction.url);
            intent.putExtra("from", "adx");
            // Material extras are optional: an exception, for example from an empty materials
            // list, leaves them unset and the page still opens.
            try {
                intent.putExtra("slot_id", ad.slotId + "");
                intent.putExtra("adx_id", ad.content.materials.get(0).adxId + "");
                intent.putExtra("title", ad.content.materials.get(0).title);
                intent.putExtra("description", ad.content.materials.get(0).description);
            } catch (Exception e) {
            }
            intent.putExtra("schemeSupport", true);
            intent.putExtra("downloadTag", 1);
            intent.putExtra("packageName", packageName);
            // NEW_TASK lets the view's context start the activity even when that context is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);

        } else if (adType == 5) { // app, 开启后台下载
            if (adAction.downloadConfirm == 0) { // 未开启二次确认
                Intent intent = new Intent(view.getContext(), DownloadService.class);
                intent.putExtra("ad", ad);
                // A ResultReceiver built with a main-looper Handler delivers download results to
                // adDownloadListener on the main thread.
                intent.putExtra("receiver", new DownloadService.DownloadResultReceiver(new Handler(Looper.getMainLooper()), adDownloadListener));
                view.getContext().startService(intent);
            } else { // 启动二次确认
                // Cancel does nothing; confirm starts the same download-service intent as the path
                // without confirmation.
                ConfirmDialog.show(view.getContext(), view.getContext().getString(R.string.ad_downlaod_hint),
                        view.getContext().getString(R.string.ad_cancel),
                        view.getContext().getString(R.string.ad_ok), new ConfirmDialog.ConfirmListener() {
                            @Override
                            public final void onCancel() {
                            }

                            @Override
                            public final void onConfirm() {
                                Intent intent = new Intent(view.getContext(), DownloadService.class);
                                intent.putExtra("ad", ad);
                                intent.putExtra("receiver", new DownloadService.DownloadResultReceiver(new Handler(Looper.getMainLooper()), adDownloadListener));
                                view.getContext().startService(intent);
                            }
                        });
            }
        } else if (adType == 9 || adType == 10 || adType == 11 || adType == 12) { // 点击复制并提示尝试打开应用
            // A clipboard failure is only logged and does not stop the dialog below.
            try {

                ClipboardManager clipboardManager = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("", ad.content.materials.get(0).copyText); // 实例化ClipData对象
                clipboardManager.setPrimaryClip(clipData); // 添加ClipData对象到剪切板中
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This check is what makes the materials.get(0) reads used to fill the dialog valid.
            if (RewardVideoAdHelper.isValidAd(ad)) {

                final Dialog dialog = new Dialog(view.getContext(), R.style.ad_base_dialog);
                dialog.setContentView(R.layout.ad_dialog_open_app);
                TextView copiedHintText = dialog.findViewById(R.id.number_copied_hint);
                TextView dismissBtn = dialog.findViewById(R.id.btn_left);
                TextView openAppBtn = dialog.findViewById(R.id.btn_right);
                copiedHintText.setText(ad.content.materials.get(0).copiedHint);

                String pkgName = ad.content.materials.get(0).appPackageName;
                String downloadUrl = ad.content.materials.get(0).downloadUrl;
                int resId;
                // Types 10 and 11 get their own button background and not-installed message; 9 and
                // 12 share the last branch.
                if (adType == 10) { // 支付宝
                    openAppBtn.setBackgroundResource(R.drawable.ad_btn_open_alipay_select_bg);
                    resId = R.string.ad_video_alipay_not_installed;
                } else if (adType == 11) { // QQ
                    openAppBtn.setBackgroundResource(R.drawable.ad_btn_open_qq_select_bg);
                    resId = R.string.ad_video_qq_not_installed;
                } else { // 微信
                    openAppBtn.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
                    resId = R.string.ad_video_wechat_not_installed;
                }
                dismissBtn.setOnClickListener(new DismissListener(dialog));
                // OpenAppListener gets the package, the fallback download URL and the
                // not-installed message id chosen above.
                openAppBtn.setOnClickListener(new OpenAppListener(dialog, view.getContext(), pkgName, ad, downloadUrl, resId));

                // Unwraps ContextWrapper layers to find the hosting Activity. The dialog is shown
                // only when that Activity exists and is not finishing, because a dialog needs a
                // live Activity window.
                Context host = view.getContext();
                while (!(host instanceof Activity) && host instanceof ContextWrapper) {
                    host = ((ContextWrapper) host).getBaseContext();
                }
                if (host instanceof Activity && !((Activity) host).isFinishing()) {
                    dialog.show();
                }
            }
        }
    }

    public static AdData getClickedAd() {
        return clickedAd;
    }

    public static void clearClickedAd() {
        clickedAd = null;
    }

    /**
     * The first material's type must parse as an integer; a non-numeric type counts as not
     * playable, the same as missing fields.
     */
    private static boolean isPlayableAd(AdData adData) {
        if (adData != null && adData.content != null && adData.content.action != null && adData.content.materials != null && adData.content.materials.size() != 0) {
            AdData.Material material = adData.content.materials.get(0);
            int type;
            try {
                type = Integer.parseInt(material.type);
            } catch (NumberFormatException e) {
                return false;
            }
            String videoUrl = material.videoUrl;
            // 素材类型须为7且地址不为空
            if (type == 7 && !TextUtils.isEmpty(videoUrl)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static String getProviderUri(Context context) {
        if (context != null) {
            return String.format("content://%1$s.WNContentProvider", context.getPackageName());
        }
        return "";
    }
}
