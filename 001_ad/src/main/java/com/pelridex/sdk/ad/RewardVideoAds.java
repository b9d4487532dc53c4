/*
 * Loads reward video ads for a slot, keeps only a first bid that is a playable video, caches it
 * and handles clicks on a shown ad. loadRewardVideoAd reports the slot request and parses the
 * server reply. An accepted entry is stored through the content provider or in process, reported
 * as fill and passed to listener.onLoad, and then its video is prefetched; each rejection ends in
 * listener.onError with a code. handleAdClick sends click tracking, then dispatches on the
 * interaction type. A type 5 click records the ad by package name, so launchInstalledApp can later
 * fire install tracking once and open the app. lastClickedAd holds the ad behind the latest
 * landing page until it is cleared.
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
import com.pelridex.sdk.ad.component.DownloadService;
import com.pelridex.sdk.ad.dialog.ConfirmDialog;
import com.pelridex.sdk.ad.dialog.DismissListener;
import com.pelridex.sdk.ad.dialog.OpenAppListener;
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
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RewardVideoAds {
    /**
     * Keyed by AdEntry.getId() and created lazily by cacheRewardVideoAd, so
     * takeCachedRewardVideoAd returns null before the first cache call. Taking an entry removes
     * it, so each cached ad can be taken once.
     */
    private static Map<String, AdEntry> cachedRewardVideoAds;
    private static AdData lastClickedAd; // ad whose landing page was opened last
    /**
     * Maps a package name to the ad whose type 5 click started its download, and a later click for
     * the same package replaces the earlier ad. ConcurrentHashMap rejects null keys and values, so
     * handleAdClick only puts when the package name is non-empty and adData is non-null.
     */
    private static Map<String, AdData> pendingInstallAds = new ConcurrentHashMap<>();

    /**
     * Results arrive asynchronously through the listener as onLoad with the entry or onError with
     * a code. The null slot path calls listener.onError without a null check, so the listener must
     * be non-null there, while later paths tolerate a null listener.
     */
    public static void loadRewardVideoAd(final WNAdSlot slot, final WNRewardVideoAd.RewardVideoAdListener listener) {
        if (slot == null) {
            listener.onError(60001, "激励视频广告配置错误");
            return;
        }
        Map<String, String> slotParams = new HashMap<>();
        slotParams.put("slot_id", slot.getSlotId());
        slotParams.put("scene", "3");
        ReportHandler.onEvent("ad_slot", slotParams);
        HttpUtil.requestAd(slot.getSlotId(), new HttpUtil.RequestListener() {
            @Override
            public void onSucceed(final String response) {
                // respCode starts at -1, so a reply that is not valid JSON skips both branches
                // below and is reported as error -1 with an empty message.
                int respCode = -1;
                String respMessage = "";
                JSONArray bidArray = null;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    respCode = jsonObject.optInt("code");
                    respMessage = jsonObject.optString("msg");
                    bidArray = jsonObject.optJSONArray("bid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the first bid is used, and any further bids are ignored.
                if (respCode == 0 && bidArray != null && bidArray.length() > 0) {
                    JSONObject bidObj = bidArray.optJSONObject(0);
                    AdData adDataItem = AdData.fromJson(bidObj, slot.getSlotId());
                    if (adDataItem != null) {
                        // The orientation comes from the slot request, not from the server reply.
                        adDataItem.orientation = slot.getOrientation();
                        // only video ads (material type 7) with a video url can be shown
                        boolean isAvailable = false;
                        if (adDataItem != null && adDataItem.content != null
                                && adDataItem.content.action != null
                                && adDataItem.content.materials != null
                                && adDataItem.content.materials.size() != 0) {
                            AdData.Material material = adDataItem.content.materials.get(0);
                            // type stays -1 when material.type is null or not an integer, such as
                            // "video", because parseInt throws NumberFormatException, and the ad
                            // is then rejected as no fill.
                            int type = -1;
                            try {
                                type = Integer.parseInt(material.type);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            String videoUrl = material.videoUrl;
                            if (type == 7 && !TextUtils.isEmpty(videoUrl)) {
                                isAvailable = true;
                            }
                        }

                        if (isAvailable) {
                            AdEntry entry = new AdEntry();
                            entry.adData = adDataItem;

                            // In multi-process mode the entry goes to this app's content provider
                            // instead of the static map, so the Bundle needs a Serializable
                            // AdEntry.
                            if (WNAdSdk.supportMultiProcess() && WNAdSdk.getContext() != null) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ad", entry);
                                Uri uri = Uri.parse(WNAdSdk.getContext() != null ? String.format("content://%1$s.WNContentProvider", WNAdSdk.getContext().getPackageName()) : "");
                                WNContentProvider.call(WNAdSdk.getContext().getContentResolver(), uri, "method_cache_reward_video_ad", null, bundle);
                            } else {
                                // Without multi-process support the entry is kept in this process
                                // by RewardVideoAdHelper.
                                RewardVideoAdHelper.cacheAd(entry);
                            }

                            // make report for track fill
                            ReportHandler.onEvent("ad_fill",
                                    AdTracker.buildParams(adDataItem));

                            if (listener != null) {
                                // The listener is notified before the video download below begins,
                                // so loading does not wait for the file.
                                listener.onLoad(entry);
                            }

                            if (WNAdSdk.getContext() != null) {
                                // Every load passes the same file, ad_cache, under the app cache
                                // dir.
                                HttpUtil.downloadFile(adDataItem.content.materials.get(0).videoUrl, new File(WNAdSdk.getContext().getCacheDir(), "ad_cache"));
                            }
                        } else {
                            // A parsed ad with no action, no materials, a material type other than
                            // 7 or an empty video url becomes the no-fill code 60008.
                            respCode = 60008;
                            respMessage = "激励视频请求合法，广告暂时无填充";
                        }
                    } else {
                        // AdData.fromJson returned null for the first bid, which is also treated
                        // as no fill.
                        respCode = 60008;
                        respMessage = "激励视频请求合法，广告暂时无填充";
                    }
                } else if (respCode == 0) {
                    // code 0 with no bid is no fill as well
                    respCode = 60008;
                    respMessage = "激励视频请求合法，广告暂时无填充";
                }

                // Non-zero server codes pass through unchanged, so a reply with code 40001 reaches
                // reportError and onError as 40001 with the server's msg.
                if (respCode != 0) {
                    AdTracker.reportError(slot.getSlotId(), respCode, respMessage);

                    if (listener != null) {
                        listener.onError(respCode, respMessage);
                    }
                }
            }

            @Override
            public void onFailed(int errorCode, String error) {
                // Every transport failure is reported as 60007, and the errorCode argument is not
                // passed on; only the error text is kept.
                AdTracker.reportError(slot.getSlotId(), 60007, "reward video request error: " + error);

                if (listener != null) {
                    listener.onError(60007, error);
                }
            }
        });
    }

    /**
     * mode 0 starts the landscape activity and any other value starts the portrait
     * RewardVideoActivity. The cache key is passed under the ad_cache_index extra.
     */
    public static void startRewardVideo(Activity activity, int mode, String adDataIndex) {
        boolean isHorizontalVideo = mode == 0;
        Intent intent = new Intent(activity, isHorizontalVideo ? RewardVideoLandscapeActivity.class : RewardVideoActivity.class);
        intent.putExtra("ad_cache_index", adDataIndex);
        activity.startActivity(intent);
    }

    /**
     * A null entry is ignored, but the map is still created.
     */
    public static void cacheRewardVideoAd(AdEntry entry) {
        if (cachedRewardVideoAds == null) {
            cachedRewardVideoAds = new ConcurrentHashMap<>();
        }
        if (entry != null) {
            cachedRewardVideoAds.put(entry.getId(), entry);
        }
    }

    /**
     * The entry is removed as it is returned, so a second call with the same id gets null.
     */
    public static AdEntry takeCachedRewardVideoAd(String resourceId) {
        return cachedRewardVideoAds != null ? cachedRewardVideoAds.remove(resourceId) : null;
    }

    /**
     * These are the same structural checks the loader applies: action present and at least one
     * material.
     */
    public static boolean isAdValid(AdData adDataItem) {
        // Material type and video url are not checked here, so an ad can pass this test even
        // though the loader would reject it.
        return adDataItem != null && adDataItem.content != null
                && adDataItem.content.action != null
                && adDataItem.content.materials != null
                && adDataItem.content.materials.size() != 0;
    }

    /**
     * Acts only for packages recorded by an interaction type 5 click. Removing the record means the
     * install track fires at most once per click, and the app is launched even when no install
     * track exists.
     */
    public static void launchInstalledApp(Context context, String packageName) {
        // A package with no record does nothing at all, and the app is not launched.
        if (pendingInstallAds != null && pendingInstallAds.size() > 0) {
            AdData adData = pendingInstallAds.remove(packageName);
            if (adData != null) {
                if (adData.content != null && adData.content.action != null
                        && adData.content.action.tracking != null) {
                    AdTracker.trackUrls(adData.content.action.tracking.installedUrls);

                    // make report for install event
                    ReportHandler.onEvent("ad_installed", AdTracker.buildParams(adData));
                }

                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and then nothing starts. FLAG_ACTIVITY_NEW_TASK lets a
                // non-Activity context start it.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Levels 1 to 5 map to their own drawables, and any other level, such as 0, -1 or 6, gets
     * ad_star_0.
     */
    public static int getStarResId(int level) {
        int starDrawable;
        switch (level) {
            case 1: {
                starDrawable = R.mipmap.ad_star_1;
                break;
            }
            case 2: {
                starDrawable = R.mipmap.ad_star_2;
                break;
            }
            case 3: {
                starDrawable = R.mipmap.ad_star_3;
                break;
            }
            case 4: {
                starDrawable = R.mipmap.ad_star_4;
                break;
            }
            case 5: {
                starDrawable = R.mipmap.ad_star_5;
                break;
            }
            default: {
                starDrawable = R.mipmap.ad_star_0;
            }
        }
        return starDrawable;
    }

    /**
     * The click track and the ad_click event, with source as click_type, are sent before
     * dispatching on interactionType: 1 opens the landing page, 5 downloads, and 9 to 12 copy text
     * and offer to open another app.
     */
    public static void handleAdClick(final View view, final AdData adData, final int source, WNAdDownloadListener callback) {
        // action and packageName are read up front, and the branches below use action.url and
        // action.downloadConfirm.
        final AdData.AdAction action = adData.content.action;
        final String packageName = adData.content.app.packageName;
        int interactionType = adData.interactionType;


        if (adData != null && adData.content != null && adData.content.action != null) {
            // send click track to server
            AdTracker.trackUrls(adData.content.action.clickUrls);
        }


        // make report for track click
        Map<String, String> params = AdTracker.buildParams(adData);
        // source is sent as text, so a source of 2 becomes click_type "2".
        params.put("click_type", String.valueOf(source));
        ReportHandler.onEvent("ad_click", params);

        if (interactionType == 1) {
            // Kept so getLastClickedAd can return this ad later, and it stays until
            // clearLastClickedAd is called.
            RewardVideoAds.lastClickedAd = adData;

            Intent intent = new Intent(view.getContext(), X5WebViewActivity.class);
            intent.putExtra("url", action.url);
            intent.putExtra("from", "adx");
            // These extras are filled inside a try, so any exception, such as an empty materials
            // list, leaves the later ones unset while the page still opens.
            try {
                intent.putExtra("slot_id", adData.slotId + "");
                intent.putExtra("adx_id", adData.content.materials.get(0).adxId + "");
                intent.putExtra("title", adData.content.materials.get(0).title);
                intent.putExtra("description", adData.content.materials.get(0).description);
            } catch (Exception e) {

            }
            intent.putExtra("schemeSupport", true);
            intent.putExtra("downloadTag", 1);
            intent.putExtra("packageName", packageName);
            // The view's context may not be an Activity, and starting an activity from a
            // non-Activity context needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        } else if (interactionType == 5) {
            if (!TextUtils.isEmpty(packageName) && adData != null) {
                if (pendingInstallAds == null) {
                    pendingInstallAds = new ConcurrentHashMap<>();
                }
                // The record is made before the download starts or is confirmed, so it remains
                // even if the user cancels the dialog below.
                pendingInstallAds.put(packageName, adData);
            }
            // downloadConfirm 0 starts the download at once, and any other value asks the user
            // first.
            if (action.downloadConfirm == 0) {
                Intent intent = new Intent(view.getContext(), DownloadService.class);
                intent.putExtra("ad", adData);
                // The receiver is built with a main-looper Handler and wraps the caller's download
                // listener.
                intent.putExtra("receiver", new DownloadService.DownloadResultReceiver(new Handler(Looper.getMainLooper()), callback));
                view.getContext().startService(intent);
            } else {
                ConfirmDialog.show(view.getContext(), view.getContext().getString(R.string.ad_downlaod_hint),
                        view.getContext().getString(R.string.ad_cancel), view.getContext().getString(R.string.ad_ok),
                        new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent(view.getContext(), DownloadService.class);
                                intent.putExtra("ad", adData);
                                intent.putExtra("receiver", new DownloadService.DownloadResultReceiver(new Handler(Looper.getMainLooper()), callback));
                                view.getContext().startService(intent);
                            }
                        });
            }
        } else if (interactionType == 9 || interactionType == 10
                || interactionType == 11 || interactionType == 12) {
            try {
                // copy the item's text to the system clipboard
                ClipboardManager clipboardManager = (ClipboardManager) view.getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty materials list or a missing clipboard service throws here, which is
                // caught and printed, so the code below still runs.
                ClipData clipData = ClipData.newPlainText("", adData.content.materials.get(0).copyText);
                clipboardManager.setPrimaryClip(clipData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Context context = view.getContext();
            // The check comes after the copy, so an ad with no action or no materials ends here
            // without a dialog.
            if (!isAdValid(adData)) {
                return;
            }
            final Dialog dialog = new Dialog(context, R.style.ad_base_dialog);
            dialog.setContentView(R.layout.ad_dialog_open_app);

            TextView copiedHintText = dialog.findViewById(R.id.number_copied_hint);
            TextView dismissBtn = dialog.findViewById(R.id.btn_left);
            TextView openAppBtn = dialog.findViewById(R.id.btn_right);
            copiedHintText.setText(adData.content.materials.get(0).copiedHint);
            final String pkgName = adData.content.materials.get(0).appPackageName;
            final String downloadUrl = adData.content.materials.get(0).downloadUrl;
            final int defaultLabelResId;
            // Types 10 and 11 get their own button background and label, while types 9 and 12 both
            // take the last branch.
            if (interactionType == 10) {
                openAppBtn.setBackgroundResource(R.drawable.ad_btn_open_alipay_select_bg);
                defaultLabelResId = R.string.ad_video_alipay_not_installed;
            } else if (interactionType == 11) {
                openAppBtn.setBackgroundResource(R.drawable.ad_btn_open_qq_select_bg);
                defaultLabelResId = R.string.ad_video_qq_not_installed;
            } else {
                openAppBtn.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
                defaultLabelResId = R.string.ad_video_wechat_not_installed;
            }
            dismissBtn.setOnClickListener(new DismissListener(dialog));
            openAppBtn.setOnClickListener(new OpenAppListener(dialog, context, pkgName,
                    adData, downloadUrl, defaultLabelResId));
            // The view's context is the Activity or wraps it. The dialog is skipped when the
            // Activity is finishing.
            Context host = context;
            // ContextWrapper layers are unwrapped until an Activity is reached; a
            // ContextThemeWrapper around an Activity unwraps in one step. If the chain ends at a
            // context that is neither, host is not an Activity and the dialog is not shown.
            while (!(host instanceof Activity) && host instanceof ContextWrapper) {
                host = ((ContextWrapper) host).getBaseContext();
            }
            if (host instanceof Activity && !((Activity) host).isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Returns the ad from the latest type 1 click, or null before any such click or after
     * clearLastClickedAd.
     */
    public static AdData getLastClickedAd() {
        return lastClickedAd;
    }

    public static void clearLastClickedAd() {
        RewardVideoAds.lastClickedAd = null;
    }
}
