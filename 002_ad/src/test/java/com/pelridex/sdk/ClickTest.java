/*
 * Robolectric tests of what a click on a shown reward ad does for each interaction type: opening
 * the landing page, downloading, installing and launching an APK through DownloadService, and
 * copying an account behind a dialog. Each test builds a TestHost, shows a bid from its TestServer
 * and clicks a view. It then takes the activities and services the click started from the shadow
 * application and checks the host's call log and the server's reports. Robolectric only records
 * started services, so download tests run them by hand.
 */
package com.pelridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelridex.sdk.ad.RewardVideoAdHelper;
import com.pelridex.sdk.ad.RewardVideoAds;
import com.pelridex.sdk.ad.component.DownloadService;
import com.pelridex.sdk.ad.web.X5WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ClickTest {
    /**
     * The Robolectric application that every shadow lookup below goes through.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder downloaded APKs are written to; the install URI and the notification-tap check
     * both rely on files under it.
     */
    final File downloads = new File(app.getExternalCacheDir(), "ad_cache");

    /** FileProvider keeps its roots in a static cache, which outlives each test's folders. */
    @Before
    public void forgetFileProviderRoots() {
        // A fresh map makes the next FileProvider lookup read its roots again from the current
        // application's paths instead of from an earlier test's.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Registers only the package, with no launcher activity, so a launch intent for it resolves to
     * nothing.
     */
    void installPackage(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Also answers MAIN/LAUNCHER queries for the package with an activity named pkg.Main, so the
     * app can be started.
     */
    void installApp(String pkg) {
        installPackage(pkg);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    Intent nextStarted() {
        // Each call takes one intent off the shadow's queue and returns null when it is empty, so
        // a bare call discards an intent the test does not check.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the service the last click started, as the phone would. */
    void runService() {
        Intent service = shadowOf(app).getNextStartedService();
        // Builds the service and runs its onHandleIntent on the test thread with the recorded
        // intent.
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
    }

    /** Shows a type-5 ad, clicks its bottom bar and runs the download to its end. */
    TestHost download() throws Exception {
        TestHost h = new TestHost();
        // Bid of type 5 with last argument 0, so the click downloads without asking first; 1 is
        // the orientation.
        h.show(h.server.bid(5, "7", 0), 1);
        h.prepare();
        h.view(R.id.reward_ad_bottom_bar).performClick();
        runService();
        // Blocks until the listener has logged the finished event for the 20000-byte package.
        TestServer.await(() -> h.calls.contains("finished 20000 com.example.demo"));
        return h;
    }

    @Test
    public void clickReportsAndTypeOneOpensTheLandingPage() throws Exception {
        TestHost h = new TestHost();
        h.show(h.server.bid(1, "7", 0), 1);
        h.prepare();
        h.view(R.id.reward_ad_bottom_bar).performClick();
        Intent page = nextStarted();
        assertEquals(X5WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("T", page.getStringExtra("title"));
        ActivityController<X5WebViewActivity> web = Robolectric.buildActivity(X5WebViewActivity.class, page).setup();
        // The activity makes the WebView its content view, so it is the only child of
        // android.R.id.content.
        WebView view = (WebView) ((android.view.ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(h.server.url() + "/landing", shadowOf(view).getLastLoadedUrl());
        // The clicked ad stays held while the page is open and is cleared when the page is
        // destroyed.
        assertSame(h.ad.adData, RewardVideoAdHelper.getClickedAd());
        web.destroy();
        assertNull(RewardVideoAdHelper.getClickedAd());
        h.complete();
        // After completion the cover takes clicks too, so the host sees two clicks; one ad_click
        // report carries click_type 0, and there are two /click pings.
        h.view(R.id.reward_ad_cover).performClick();
        assertEquals(2, h.calls.stream().filter("click"::equals).count());
        assertEquals(1, h.reports("\"click_type\":\"1\"", "ad_click", "\"click_type\":\"0\""));
        assertEquals(2, h.reports("\"click_type\":\"1\"", "/click"));
    }

    @Test
    public void typeFiveDownloadsNotifiesTracksAndInstalls() throws Exception {
        TestHost h = download();
        // Entries 0 and 1 are show and click, so the download events start at index 2.
        assertEquals("started 20000 com.example.demo", h.calls.get(2));
        assertTrue(h.calls.get(3).matches("progress \\d+/20000"));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // FileProvider maps the ad_cache folder to that path segment under the fileprovider
        // authority.
        assertEquals("content://com.pelridex.sdk.fileprovider/ad_cache/com.example.demo.apk", install.getData().toString());
        assertTrue(new File(downloads, "com.example.demo.apk").exists());
        assertEquals(1, h.reports("ad_download_complete", "ad_download_start"));
        for (String ping : new String[] {"/dl-start", "/dl-complete", "/dl-finish"}) {
            assertEquals(1, h.reports("ad_download_complete", ping));
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download's notification is posted with id 4000; its text and tap intent are checked
        // next.
        Notification done = shadowOf(manager).getNotification(4000);
        assertEquals("点击安装", shadowOf(done).getContentText());
        done.contentIntent.send();
        // Runs what the PendingIntent delivered, which must reopen the same APK and report the tap
        // with the file name.
        TestHost.idle(0);
        assertEquals(install.getData(), nextStarted().getData());
        assertEquals(1, h.reports("notification_click", "notification_click", "com.example.demo.apk"));
    }

    @Test
    public void twoDownloadsAtOnceEachReachTheirOwnListener() throws Exception {
        TestHost first = new TestHost();
        first.show(first.server.bid(5, "7", 0), 1);
        first.view(R.id.reward_ad_bottom_bar).performClick();
        // Taken before the second click, which queues its own service intent behind this one.
        Intent firstDownload = shadowOf(app).getNextStartedService();
        TestHost second = new TestHost();
        // The same bid with a different package and u-5 replaced, so the two downloads can be told
        // apart.
        second.show(second.server.bid(5, "7", 0).replace("com.example.demo", "com.example.other").replace("u-5", "u-6"), 1);
        second.view(R.id.reward_ad_bottom_bar).performClick();
        // One service instance runs both intents in turn, the second through onHandleIntent; each
        // download's events must still reach the host whose click started it.
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, firstDownload).create().handleIntent().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(app).getNextStartedService()));
        TestServer.await(() -> second.calls.contains("finished 20000 com.example.other"));
        TestServer.await(() -> first.calls.contains("finished 20000 com.example.demo"));
        assertFalse(second.calls.toString().contains("com.example.demo"));
    }

    @Test
    public void notificationTapInstallsOnlyFromTheDownloadFolder() throws Exception {
        TestHost h = new TestHost();
        // The ../../ segments point outside the download folder; the receiver still reports the
        // tap but must start no installer.
        Intent tap = new Intent("com.pelridex.sdk.install").putExtra("slotId", "slot-1")
                .putExtra("filePath", new File(downloads, "../../evil.apk").getPath());
        new DownloadService.DownloadReceiver().onReceive(app, tap);
        assertNull(nextStarted());
        assertEquals(1, h.reports("notification_click", "notification_click", "evil.apk"));
    }

    @Test
    public void typeFiveAsksFirstWhenDownloadConfirmIsSet() throws Exception {
        TestHost h = new TestHost();
        // Last bid argument 1 makes a type-5 click ask before downloading.
        h.show(h.server.bid(5, "7", 1), 1);
        h.prepare();
        h.view(R.id.reward_ad_bottom_bar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining starts no service, and the same ad can be clicked again for a new dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle(0);
        assertNull(shadowOf(app).getNextStartedService());
        h.view(R.id.reward_ad_bottom_bar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadedApkInstallsAtOnceAndInstalledAppLaunches() throws Exception {
        TestHost h = new TestHost();
        h.show(h.server.bid(5, "7", 0), 1);
        // An empty file already named after the package counts as downloaded, so the click
        // installs at once and never fetches /files/app.apk.
        downloads.mkdirs();
        new File(downloads, "com.example.demo.apk").createNewFile();
        h.view(R.id.reward_ad_bottom_bar).performClick();
        runService();
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        // Once the app is installed with a launcher, the same click launches it and reports
        // ad_launch instead.
        installApp("com.example.demo");
        h.view(R.id.reward_ad_bottom_bar).performClick();
        runService();
        assertEquals("com.example.demo", nextStarted().getPackage());
        assertEquals(1, h.reports("ad_launch", "ad_launch"));
        assertFalse(h.server.got("/files/app.apk"));
    }

    @Test
    public void installedAppWithoutLauncherIsNotStarted() throws Exception {
        TestHost h = download();
        nextStarted();
        installPackage("com.example.demo");
        // With no launcher activity, neither this call nor the bar click after it starts anything.
        RewardVideoAdHelper.launchInstalledApp(app, "com.example.demo");
        h.view(R.id.reward_ad_bottom_bar).performClick();
        runService();
        installPackage("com.example.chat");
        // A type-9 ad whose app is installed without a launcher: its dialog's right button must
        // also start nothing.
        h.show(h.server.bid(9, "7", 0), 1);
        h.view(R.id.reward_ad_bottom_bar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertNull(nextStarted());
        assertEquals(1, h.reports("ad_installed", "ad_installed"));
    }

    @Test
    public void launchAfterInstallTracksOnce() throws Exception {
        TestHost h = download();
        nextStarted();
        installApp("com.example.demo");
        RewardVideoAdHelper.launchInstalledApp(app, "com.example.demo");
        // Launched twice, yet only one activity starts, and only one /installed ping and one
        // ad_installed report are sent.
        RewardVideoAdHelper.launchInstalledApp(app, "com.example.demo");
        assertEquals("com.example.demo", nextStarted().getPackage());
        assertNull(nextStarted());
        assertEquals(1, h.reports("ad_installed", "/installed"));
        assertEquals(1, h.reports("ad_installed", "ad_installed"));
    }

    @Test
    public void copyTypesCopyAndOfferToOpenTheApp() throws Exception {
        TestHost h = new TestHost();
        // Type 10 copies its account text acc-1 as soon as the bar is clicked and shows a dialog.
        h.show(h.server.bid(10, "7", 0), 1);
        h.view(R.id.reward_ad_bottom_bar).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("acc-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("copied", ((TextView) dialog.findViewById(R.id.number_copied_hint)).getText().toString());
        dialog.findViewById(R.id.btn_left).performClick();
        assertFalse(dialog.isShowing());
        h.view(R.id.reward_ad_bottom_bar).performClick();
        // With the app absent, the right button only shows a toast; after installApp, a type-9
        // ad's right button launches com.example.chat.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast());
        installApp("com.example.chat");
        h.show(h.server.bid(9, "7", 0), 1);
        h.view(R.id.reward_ad_bottom_bar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertEquals("com.example.chat", nextStarted().getPackage());
    }

    @Test
    public void copyTypeDialogShowsForAViewInAWrappedContext() throws Exception {
        TestHost h = new TestHost();
        h.show(h.server.bid(9, "7", 0), 1);
        // A view whose context only wraps the ad screen; both click entry points must still show
        // the dialog from it.
        View view = new View(new ContextThemeWrapper(h.screen.get(), 0));
        RewardVideoAdHelper.handleAdClick(view, h.ad.adData, 0, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        RewardVideoAds.handleAdClick(view, h.ad.adData, 0, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void multiProcessModeCachesThroughTheProvider() throws Exception {
        TestHost h = new TestHost();
        // Re-initialises with the last flag true, the mode in the test's name; showing must still
        // work, with the screen open and show as the first call.
        WNAdSdk.init(app, h.server.url(), false, true);
        h.show(h.server.bid(1, "7", 0), 1);
        assertFalse(h.screen.get().isFinishing());
        assertEquals("show", h.calls.get(0));
    }
}
