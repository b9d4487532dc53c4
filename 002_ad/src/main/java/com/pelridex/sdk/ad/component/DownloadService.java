/*
 * Downloads the app an ad promotes as an APK into the external cache, installs it, and reports
 * progress through a notification, tracking calls and an optional ResultReceiver. Each intent
 * handled on the IntentService worker thread does one of three things: it launches the app if it
 * is already installed, installs an APK already cached under its package name, or starts a
 * separate thread that streams the file to a .tmp file and renames it to .apk when done. The
 * static pendingDownloads map, keyed by ad uuid, keeps a second intent for the same ad from
 * starting a parallel download until that thread's finally block removes the key.
 * DownloadResultReceiver turns the result codes into listener calls: 4001 start, 4004 progress,
 * 4002 finish and 4003 failure. DownloadReceiver handles a tap on the finished notification and
 * installs the file again if it lies inside the ad_cache directory.
 */
package com.pelridex.sdk.ad.component;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelridex.sdk.R;
import com.pelridex.sdk.WNAdDownloadListener;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.ad.RewardVideoAdHelper;
import com.pelridex.sdk.ad.model.AdData;
import com.pelridex.sdk.ad.tracker.AdTracker;
import com.pelridex.sdk.ad.tracker.ReportHandler;
import com.pelridex.sdk.ad.utils.ApkInstaller;
import com.pelridex.sdk.ad.utils.HttpUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends IntentService {

    /**
     * One builder and one manager are shared by every download thread, and all downloads post
     * under notification id 4000, so concurrent downloads replace each other's notification.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    private DownloadReceiver downloadReceiver;
    /**
     * Static, so every download thread started by any service instance sees it; a key is put
     * before its thread starts and removed in that thread's finally block.
     */
    static ConcurrentHashMap<String,Integer> pendingDownloads = new ConcurrentHashMap<>();


    public DownloadService() {
        // The name labels the IntentService worker thread that runs onHandleIntent.
        super("WNDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the install action while the service exists and unregistered in
        // onDestroy.
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelridex.sdk.install");
        registerReceiver(downloadReceiver, filter);

        // The builder is configured once here and then restyled by each download for its title,
        // icon, progress and text.
        notificationBuilder = new NotificationCompat.Builder(getBaseContext());
        notificationBuilder.setSmallIcon(R.mipmap.ad_notification_download)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(true);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification is not shown without a channel, so the channel is created
        // here with no sound and no badge; on those versions the channel's settings, not the
        // builder's DEFAULT_ALL, decide how it alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.pelridex.sdk.download", getString(R.string.ad_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notificationBuilder.setChannelId("com.pelridex.sdk.download");
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final AdData adData = (AdData) intent.getSerializableExtra("ad");
            // Each download's thread keeps its own intent's receiver.
            final ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
            // An ad that isValidAd rejects is dropped before any of its fields are read.
            if (!RewardVideoAdHelper.isValidAd(adData)) {
                return;
            }
            final String downloadUrl = adData.content.materials.get(0).downloadUrl;
            final String packageName = adData.content.app.packageName;
            final String appName = adData.content.app.appName;
            // Install state picks the branch: installed apps are launched (the else branch at the
            // end), otherwise a cached APK is installed or a download starts.
            final boolean isInstalled = ApkInstaller.isInstalled(getBaseContext(), packageName);
            if (!isInstalled) {
                // Files are named by package, e.g. com.example.game.tmp while streaming and
                // com.example.game.apk after the rename, so a later ad for the same package reuses
                // the finished file.
                final File dir = new File(getBaseContext().getExternalCacheDir(), "ad_cache");
                File tmpFile = new File(dir, packageName + ".tmp");
                final File destFile = new File(dir, packageName + ".apk");
                // A cached APK is installed at once, with no tracking events, notification or
                // receiver messages.
                if (destFile.exists()) {
                    // 已下载过
                    ApkInstaller.install(getBaseContext(), destFile.getAbsolutePath());
                } else {
                    // onHandleIntent returns as soon as the thread starts, so the worker thread
                    // takes the next intent and downloads for different uuids run side by side.
                    if (!pendingDownloads.containsKey(adData.uuid)) {
                        pendingDownloads.put(adData.uuid,0);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The ad, URL and package name are checked again inside the
                                // thread, and an empty URL or package name ends it without any
                                // message.
                                if (!RewardVideoAdHelper.isValidAd(adData)) {
                                    return;
                                }
                                if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(packageName)) {
                                    return;
                                }
                                // Set before streaming so every install intent built below carries
                                // the final .apk path, not the .tmp one.
                                adData.filePath = destFile.getAbsolutePath();
                                HttpURLConnection conn = null;
                                DataInputStream bis = null;
                                DataOutputStream bos = null;
                                try {
                                    URL url = new URL(downloadUrl);
                                    conn = (HttpURLConnection) url.openConnection();
                                    // With automatic redirects off, one 301 or 302 is followed
                                    // here by reopening at the Location header; any further
                                    // redirect or other 3xx code fails the 200 check below.
                                    conn.setInstanceFollowRedirects(false);
                                    if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                                        // 重定向
                                        String location = conn.getHeaderField("Location");
                                        url = new URL(location);
                                        conn = (HttpURLConnection) url.openConnection();
                                        conn.setInstanceFollowRedirects(false);
                                    }
                                    // Any status other than 200 posts the failed notification and
                                    // a 4003 message with totalBytes 0; unlike the catch block,
                                    // this path calls no trackError.
                                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        if (RewardVideoAdHelper.isValidAd(adData)) {
                                            File cacheDir = new File(DownloadService.this.getBaseContext().getCacheDir(), "ad_cache");
                                            notificationBuilder
                                                    .setContentTitle(adData.content.app.appName)// 通知栏标题
                                                    .setLargeIcon(HttpUtil.fetchBitmap(adData.content.materials.get(0).iconUrl, cacheDir))
                                                    .setProgress(-1, 0, false);
                                            notificationBuilder.setContentText(getString(R.string.ad_notification_download_failed))
                                                    .setOngoing(false);
                                            notificationManager.notify(4000, notificationBuilder.build());
                                        }
                                        if (resultReceiver != null) {
                                            Bundle resultData = new Bundle();
                                            resultData.putLong("totalBytes", 0);
                                            resultData.putString("fileName", packageName);
                                            resultData.putString("appName", appName);
                                            resultReceiver.send(4003, resultData);
                                        }
                                        return;
                                    }

                                    // The directory is created only after a 200, and a stale .tmp
                                    // from an earlier run is replaced by an empty file.
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    if (tmpFile.exists()) {
                                        tmpFile.delete();
                                    }
                                    tmpFile.createNewFile();
                                    // getContentLength gives -1 when the server sends no length,
                                    // and that value is passed on as totalBytes in the 4001
                                    // message.
                                    int contentLength = conn.getContentLength();
                                    // 开始
                                    if (adData.content != null && adData.content.action != null && adData.content.action.tracking != null) {
                                        AdTracker.reportUrl(adData.content.action.tracking.startUrl);
                                        ReportHandler.onEvent("ad_download_start", AdTracker.buildParams(adData));
                                    }
                                    // Clears an earlier failure or finish notification under the
                                    // shared id before progress notifications begin.
                                    notificationManager.cancel(4000);
                                    if (resultReceiver != null) {
                                        Bundle resultData = new Bundle();
                                        resultData.putLong("totalBytes", contentLength);
                                        resultData.putString("fileName", packageName);
                                        resultData.putString("appName", appName);
                                        resultReceiver.send(4001, resultData);
                                    }
                                    // step names the fifth of the file the next update waits for,
                                    // 1 through 5.
                                    int step = 1;
                                    long progress = 0;
                                    byte[] buff = new byte[8192];
                                    int length;
                                    // url holds the redirected address if one was followed, and
                                    // openStream opens a new request to it; conn only supplied the
                                    // status and length.
                                    bis = new DataInputStream(url.openStream());
                                    bos = new DataOutputStream(new FileOutputStream(tmpFile));
                                    while ((length = bis.read(buff)) != -1) {
                                        progress += length;
                                        // update the notification roughly every fifth of the file
                                        if (progress > ((contentLength / 5 * step) - 8192) && progress < ((contentLength / 5 * step) + 8192)) {
                                            // e.g. 200,000 of 1,000,000 gives 20; progress is a
                                            // long, so progress * 100 does not overflow for large
                                            // files.
                                            int percent = contentLength == 0 ? 0 : (int) (progress * 100 / contentLength);
                                            if (RewardVideoAdHelper.isValidAd(adData)) {
                                                File cacheDir = new File(DownloadService.this.getBaseContext().getCacheDir(), "ad_cache");
                                                notificationBuilder
                                                        .setContentTitle(adData.content.app.appName)
                                                        .setLargeIcon(HttpUtil.fetchBitmap(adData.content.materials.get(0).iconUrl, cacheDir))
                                                        .setProgress(100, percent, contentLength <= 0);
                                                // Reached in the fifth window when the bytes read
                                                // match the full length, and the notification then
                                                // becomes the install prompt.
                                                if (percent >= 100) {
                                                    notificationBuilder.setContentText(getString(R.string.ad_notification_install))
                                                            .setOngoing(false)
                                                            .setAutoCancel(true);

                                                    Intent notificationIntent = new Intent(getBaseContext(), DownloadReceiver.class);
                                                    notificationIntent.setAction("com.pelridex.sdk.install");
                                                    notificationIntent.putExtra("slotId", adData.slotId);
                                                    notificationIntent.putExtra("uuid", adData.uuid);
                                                    notificationIntent.putExtra("filePath", adData.filePath);
                                                    notificationIntent.putExtra("downloadUrl", adData.content.materials.get(0).downloadUrl);
                                                    notificationIntent.putExtra("extraInfo", adData.extraInfo);
                                                    // Request code 0 with FLAG_CANCEL_CURRENT cancels
                                                    // any earlier install PendingIntent from this
                                                    // service, so only the last one built stays valid.
                                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0,
                                                            notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                    notificationBuilder.setContentIntent(pendingIntent);
                                                } else {
                                                    notificationBuilder.setContentText(getString(R.string.ad_notification_download))
                                                            .setOngoing(true);
                                                }
                                                notificationManager.notify(4000, notificationBuilder.build());
                                            }
                                            // Progress messages carry writtenBytes but no file or
                                            // app name.
                                            if (resultReceiver != null) {
                                                Bundle resultData = new Bundle();
                                                resultData.putLong("totalBytes", contentLength);
                                                resultData.putLong("writtenBytes", progress);
                                                resultReceiver.send(4004, resultData);
                                            }
                                            step++;
                                        }
                                        // The chunk is written after the check, so writtenBytes in
                                        // a 4004 message can run up to one buffer ahead of the
                                        // file on disk.
                                        bos.write(buff, 0, length);
                                    }
                                    // The .tmp becomes .apk only after the whole stream is read,
                                    // so a partial download never takes the name the cached-APK
                                    // check looks for.
                                    tmpFile.renameTo(destFile);
                                    // 结束
                                    RewardVideoAdHelper.putPendingAd(packageName, adData);
                                    if (adData.content != null && adData.content.action != null && adData.content.action.tracking != null) {
                                        AdData.AdTracking tracking = adData.content.action.tracking;
                                        // Both the complete and the finish URLs are reported, in
                                        // that order, followed by the download-complete event.
                                        AdTracker.reportUrl(tracking.completeUrl);
                                        AdTracker.reportUrl(tracking.finishUrl);
                                        ReportHandler.onEvent("ad_download_complete", AdTracker.buildParams(adData));
                                    }
                                    // 开始安装
                                    ApkInstaller.install(getBaseContext(), destFile.getAbsolutePath());
                                    // 100%
                                    if (RewardVideoAdHelper.isValidAd(adData)) {
                                        // The final notification is built even if the in-loop
                                        // update already reached 100%, and it carries the install
                                        // tap intent.
                                        File cacheDir = new File(DownloadService.this.getBaseContext().getCacheDir(), "ad_cache");
                                        notificationBuilder
                                                .setContentTitle(adData.content.app.appName)// 通知栏标题
                                                .setLargeIcon(HttpUtil.fetchBitmap(adData.content.materials.get(0).iconUrl, cacheDir))
                                                .setProgress(100, 100, false);
                                        notificationBuilder.setContentText(getString(R.string.ad_notification_install))
                                                .setOngoing(false)
                                                .setAutoCancel(true);

                                        Intent notificationIntent = new Intent(getBaseContext(), DownloadReceiver.class);
                                        notificationIntent.setAction("com.pelridex.sdk.install");
                                        notificationIntent.putExtra("slotId", adData.slotId);
                                        notificationIntent.putExtra("uuid", adData.uuid);
                                        notificationIntent.putExtra("filePath", adData.filePath);
                                        notificationIntent.putExtra("downloadUrl", adData.content.materials.get(0).downloadUrl);
                                        notificationIntent.putExtra("extraInfo", adData.extraInfo);
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0,
                                                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                        notificationBuilder.setContentIntent(pendingIntent);
                                        notificationManager.notify(4000, notificationBuilder.build());
                                    }
                                    // totalBytes here is the count actually read, which can differ
                                    // from the contentLength sent with 4001, e.g. 1,000,000 read
                                    // when the server gave -1.
                                    if (resultReceiver != null) {
                                        Bundle resultData = new Bundle();
                                        resultData.putLong("totalBytes", progress);
                                        resultData.putString("fileName", packageName);
                                        resultData.putString("appName", appName);
                                        resultReceiver.send(4002, resultData);
                                    }
                                    // 完成
                                } catch (Exception e) {
                                    // A null exception message becomes an empty string so the log
                                    // line and trackError always get text.
                                    String errMsg = e.getMessage() == null ? "" : e.getMessage();
                                    if (RewardVideoAdHelper.isValidAd(adData)) {
                                        File cacheDir = new File(DownloadService.this.getBaseContext().getCacheDir(), "ad_cache");
                                        notificationBuilder
                                                .setContentTitle(adData.content.app.appName)// 通知栏标题
                                                .setLargeIcon(HttpUtil.fetchBitmap(adData.content.materials.get(0).iconUrl, cacheDir))
                                                .setProgress(-1, 0, false);
                                        notificationBuilder.setContentText(getString(R.string.ad_notification_download_failed))
                                                .setOngoing(false);
                                        notificationManager.notify(4000, notificationBuilder.build());
                                    }
                                    if (resultReceiver != null) {
                                        Bundle resultData = new Bundle();
                                        resultData.putLong("totalBytes", 0);
                                        resultData.putString("fileName", packageName);
                                        resultData.putString("appName", appName);
                                        resultReceiver.send(4003, resultData);
                                    }
                                    // Unlike the non-200 path, exceptions are also reported
                                    // through trackError and logged.
                                    AdTracker.trackError(adData, 60010, errMsg);
                                    Log.e("DownloadService", "downloading " + downloadUrl + " failed : " + errMsg);
                                } finally {
                                    // After a successful rename the .tmp no longer exists, so this
                                    // removes only a partial or stale file left by a failure or
                                    // early return.
                                    if (tmpFile.exists()) {
                                        tmpFile.delete();
                                    }
                                    // Close failures are ignored so the disconnect and the
                                    // pendingDownloads removal below still run.
                                    try {
                                        if (bos != null) {
                                            bos.close();
                                        }
                                        if (bis != null) {
                                            bis.close();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                    // Removing the uuid lets a later intent for the same ad
                                    // download again after this one ends, whether it ended in
                                    // success or failure.
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(adData.uuid);
                                    }
                                }
                            }
                        }).start();
                    }
                }
            } else {
                // The launch intent is null when the package has no launcher activity, and then
                // nothing is started or reported.
                Intent startAppIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if (startAppIntent != null) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service context rather than an activity.
                    startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getBaseContext().startActivity(startAppIntent);
                    // 启动
                    ReportHandler.onEvent("ad_launch", AdTracker.buildParams(adData));
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Callbacks run on the Handler passed to the constructor; the caller puts this object in the
     * intent's receiver extra to get the four result codes as listener calls.
     */
    public static class DownloadResultReceiver extends ResultReceiver {
        private WNAdDownloadListener listener;

        public DownloadResultReceiver(Handler handler, WNAdDownloadListener listener) {
            super(handler);
            this.listener = listener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // A null bundle gives 0 and empty names, so the listener never receives a null from
            // these three reads.
            long totalBytes = resultData == null ? 0 : resultData.getLong("totalBytes");
            String fileName = resultData == null ? "" : resultData.getString("fileName");
            String appName = resultData == null ? "" : resultData.getString("appName");
            if (resultCode == 4001) {
                // The start message also shows a short toast through the SDK's stored context.
                Toast.makeText(WNAdSdk.getContext(), "开始下载", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onDownloadStarted(totalBytes, fileName, appName);
                }
            } else if (resultCode == 4004) {
                if (listener != null) {
                    listener.onDownloadProgress(totalBytes, resultData.getLong("writtenBytes"));
                }
            } else if (resultCode == 4002) {
                if (listener != null) {
                    listener.onDownloadFinished(totalBytes, fileName, appName);
                }
            } else {
                if (listener != null) {
                    listener.onDownloadFailed(fileName, appName);
                }
            }
        }
    }

    /**
     * Handles the install action from the notification tap: it installs the file and reports the
     * click.
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.pelridex.sdk.install".equals(intent.getAction())) {
                String slotId = intent.getStringExtra("slotId");
                String uuid = intent.getStringExtra("uuid");
                String filePath = intent.getStringExtra("filePath");
                String downloadUrl = intent.getStringExtra("downloadUrl");
                String adxInfo = intent.getStringExtra("extraInfo");

                // The file path comes from intent extras, so it is installed only when it resolves
                // inside the external ad_cache directory.
                if (!TextUtils.isEmpty(filePath) && isInDownloadDir(context, filePath)) {
                    ApkInstaller.install(context, filePath);
                }

                // The click is reported even when the file is missing or lies outside the
                // directory, and a missing extra becomes a null map value.
                Map<String, String> notificationParams = new HashMap<>();
                notificationParams.put("slot_id", slotId);
                notificationParams.put("uuid", uuid);
                notificationParams.put("file_path", filePath);
                notificationParams.put("download_url", downloadUrl);
                notificationParams.put("adx_info",adxInfo);
                ReportHandler.onEvent("notification_click", notificationParams);
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links, and the trailing separator keeps a
         * sibling such as ad_cache2 from matching ad_cache. If the external cache is unavailable
         * or resolution throws, the method returns false.
         */
        private static boolean isInDownloadDir(Context context, String filePath) {
            File base = context.getExternalCacheDir();
            if (base == null) {
                return false;
            }
            try {
                String dir = new File(base, "ad_cache").getCanonicalPath() + File.separator;
                return new File(filePath).getCanonicalPath().startsWith(dir);
            } catch (IOException e) {
                return false;
            }
        }
    }

}
