/*
 * Robolectric tests of the reward-ad player screen: loading, countdown, skip, mute, pause and
 * resume, timeout, the bottom bar and cover for each interaction type, and download progress on
 * the buttons. Most tests repeat for both orientations in SCREENS. Time is moved with
 * TestHost.idle, and playback is driven with h.prepare and h.complete. Each test then checks
 * visibility, the host's call log and the reports the server received.
 */
package com.pelridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.video.UniversalVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Passed as h.show's second argument; reports name portrait as screen 0 and landscape as
     * screen 1.
     */
    static final int[] SCREENS = {1, 0}; // portrait, landscape

    static String text(TestHost h, int id) {
        return ((TextView) h.view(id)).getText().toString();
    }

    static int state(TestHost h) {
        // The tests read 4 after a pause and 3 while playing.
        return ((UniversalVideoView) h.video()).getCurrentState();
    }

    static int icon(TestHost h, int id) {
        // The resource the ImageView's drawable was made from, used to tell the mute and star
        // icons apart.
        return shadowOf(((ImageView) h.view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showPlaysRewardsOnceAndCloses() throws Exception {
        for (int screen : SCREENS) {
            TestHost h = new TestHost();
            h.show(h.server.bid(5, "7", 0), screen);
            // Only show is logged until the video runs; the loading view appears after idle(1) and
            // goes once the video is prepared.
            assertEquals(Arrays.asList("show"), h.calls);
            assertEquals(View.GONE, h.view(R.id.reward_ad_loading).getVisibility());
            TestHost.idle(1);
            assertEquals(View.VISIBLE, h.view(R.id.reward_ad_loading).getVisibility());
            h.prepare();
            assertEquals(View.GONE, h.view(R.id.reward_ad_loading).getVisibility());
            h.complete();
            // Completion brings up the cover with an animated action and hides the bottom bar.
            assertEquals(View.VISIBLE, h.view(R.id.reward_ad_cover).getVisibility());
            assertEquals(View.GONE, h.view(R.id.reward_ad_bottom_bar).getVisibility());
            assertNotNull(h.view(R.id.reward_ad_cover_action).getAnimation());
            TestHost.idle(16);
            h.complete();
            // Back does not finish the screen here; the close button does.
            h.screen.get().onBackPressed();
            assertFalse(h.screen.get().isFinishing());
            h.view(R.id.reward_ad_close).performClick();
            assertTrue(h.screen.get().isFinishing());
            // The second complete adds nothing: the reward and complete are logged once each.
            assertEquals(Arrays.asList("show", "reward true 0 ''", "complete", "close"), h.calls);
            assertEquals(1, h.reports("ad_close", "\"ad_show\""));
            // The show-area report is sent once for area 0 and once for area 1.
            assertEquals(1, h.reports("ad_close", "ad_show_area", "\"area\":\"0\""));
            assertEquals(1, h.reports("ad_close", "ad_show_area", "\"area\":\"1\""));
            assertEquals(1, h.reports("ad_close", "ad_complete"));
            assertEquals(1, h.reports("ad_close", "ad_reward"));
        }
    }

    @Test
    public void playsTheCachedFileElseTheUrl() throws Exception {
        TestHost h = new TestHost();
        String bid = h.server.bid(5, "7", 0);
        h.show(bid, 1);
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad_cache");
        String url = h.server.url() + "/files/v.mp4";
        // The first show starts caching; getCachedPath returns the URL itself until the file is
        // stored.
        TestServer.await(() -> !HttpUtil.getCachedPath(cache, url).equals(url));
        for (int screen : SCREENS) {
            h.show(bid, screen);
            assertEquals(HttpUtil.getCachedPath(cache, url), shadowOf(h.video()).getVideoPath());
            // A video URL that is not in the cache plays straight from the server.
            h.show(bid.replace("/files/v.mp4", "/gone.mp4"), screen);
            assertEquals(h.server.url() + "/gone.mp4", shadowOf(h.video()).getVideoPath());
        }
    }

    @Test
    public void countdownEndRewardsOnceAndSkipShowsAfterSkipDelay() throws Exception {
        for (int screen : SCREENS) {
            TestHost h = new TestHost();
            h.show(h.server.bid(1, "7", 0), screen);
            h.prepare();
            TestHost.idle(4);
            // The skip button is still hidden after idle(4) and shows after two more; ten more
            // after that bring up the cover.
            assertEquals(View.GONE, h.view(R.id.reward_ad_jump).getVisibility());
            TestHost.idle(2);
            assertEquals(View.VISIBLE, h.view(R.id.reward_ad_jump).getVisibility());
            TestHost.idle(10);
            assertEquals(View.VISIBLE, h.view(R.id.reward_ad_cover).getVisibility());
            h.complete();
            // The countdown's end alone grants the reward, and the later complete does not grant
            // it again.
            assertEquals(Arrays.asList("show", "reward true 0 ''", "complete"), h.calls);
            h.view(R.id.reward_ad_close).performClick();
            assertEquals(1, h.reports("ad_close", "ad_reward"));
        }
    }

    @Test
    public void skipAsksFirstCancelGoesOnConfirmEndsWithoutReward() throws Exception {
        for (int screen : SCREENS) {
            TestHost h = new TestHost();
            h.show(h.server.bid(1, "7", 0), screen);
            h.prepare();
            TestHost.idle(6);
            h.view(R.id.reward_ad_jump).performClick();
            // Tapping skip pauses playback (state 4) and opens a confirm dialog, whose buttons are
            // checked next.
            assertEquals(4, state(h));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("跳过", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("继续观看", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            String countdown = text(h, R.id.reward_ad_countdown);
            TestHost.idle(2);
            // The countdown text stays frozen while the dialog is open.
            assertEquals(countdown, text(h, R.id.reward_ad_countdown));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            TestHost.idle(0);
            // Continuing resumes playback, and the countdown moves again.
            assertEquals(3, state(h));
            TestHost.idle(2);
            assertFalse(countdown.equals(text(h, R.id.reward_ad_countdown)));
            h.view(R.id.reward_ad_jump).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.idle(0);
            assertEquals(View.VISIBLE, h.view(R.id.reward_ad_cover).getVisibility());
            TestHost.idle(10);
            h.complete();
            // Confirming skip shows the cover but logs neither a reward nor complete, and ad_jump
            // is reported instead of ad_reward.
            assertEquals(Arrays.asList("show"), h.calls);
            h.view(R.id.reward_ad_close).performClick();
            assertEquals(1, h.reports("ad_close", "ad_jump"));
            assertEquals(0, h.reports("ad_close", "ad_reward"));
        }
    }

    @Test
    public void muteTogglesThePlayersVolumeAndIcon() throws Exception {
        for (int screen : SCREENS) {
            TestHost h = new TestHost();
            h.show(h.server.bid(1, "7", 0), screen);
            h.prepare();
            h.view(R.id.reward_ad_mute).performClick();
            // Muting sets both channels of the player to 0 and swaps the icon; unmuting restores
            // 1.
            assertEquals(0f, shadowOf(h.player).getLeftVolume(), 0);
            assertEquals(0f, shadowOf(h.player).getRightVolume(), 0);
            assertEquals(R.mipmap.ad_video_mute_off, icon(h, R.id.reward_ad_mute));
            h.view(R.id.reward_ad_mute).performClick();
            assertEquals(1f, shadowOf(h.player).getLeftVolume(), 0);
            assertEquals(R.mipmap.ad_video_mute_on, icon(h, R.id.reward_ad_mute));
        }
    }

    @Test
    public void leavingPausesPlaybackAndCountdownAndReportsTheTime() throws Exception {
        for (int screen : SCREENS) {
            TestHost h = new TestHost();
            h.show(h.server.bid(1, "7", 0), screen);
            h.prepare();
            TestHost.idle(2);
            h.screen.pause();
            // Pausing the activity pauses the video and keeps the countdown still for three idle
            // steps.
            assertEquals(4, state(h));
            String countdown = text(h, R.id.reward_ad_countdown);
            TestHost.idle(3);
            assertEquals(countdown, text(h, R.id.reward_ad_countdown));
            h.screen.resume();
            assertEquals(3, state(h));
            TestHost.idle(2);
            assertFalse(countdown.equals(text(h, R.id.reward_ad_countdown)));
            // Duration reports name the orientation this way; one is sent with resumed 1 and one
            // with resumed 0.
            String kind = "\"screen\":\"" + (screen == 1 ? 0 : 1) + "\"";
            assertEquals(1, h.reports("\"resumed\":\"1\"", "ad_duration", kind, "\"resumed\":\"1\""));
            assertEquals(1, h.reports("\"resumed\":\"1\"", "ad_duration", kind, "\"resumed\":\"0\""));
        }
    }

    @Test
    public void noPrepareInTimeReportsToastsAndCloses() throws Exception {
        for (int screen : SCREENS) {
            TestHost h = new TestHost();
            h.show(h.server.bid(1, "7", 0), screen);
            // With no prepare by idle(5), the screen shows the timeout toast, logs close, finishes
            // and reports error 60012.
            TestHost.idle(5);
            assertEquals("视频加载超时", ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.asList("show", "close"), h.calls);
            assertTrue(h.screen.get().isFinishing());
            assertEquals(1, h.reports("60012", "ad_error"));
        }
    }

    @Test
    public void bottomBarAndCoverFollowTheInteractionType() throws Exception {
        // Each row holds the interaction type, the bottom-bar app name and the cover app name; the
        // account types append acc-1 to the cover name.
        String[][] expected = {{"5", "Demo", "Demo"}, {"9", "微信号", "微信号 acc-1"}, {"10", "支付宝号", "支付宝号 acc-1"},
                {"11", "QQ号", "QQ号 acc-1"}, {"12", "公众号", "公众号 acc-1"}};
        for (int screen : SCREENS) {
            TestHost h = new TestHost();
            for (String[] type : expected) {
                h.show(h.server.bid(Integer.parseInt(type[0]), "7", 0), screen);
                assertEquals(View.VISIBLE, h.view(R.id.reward_ad_bottom_bar_app).getVisibility());
                assertEquals(type[1], text(h, R.id.reward_ad_bottom_bar_app_name));
                if (type[0].equals("5")) {
                    // Only the download type shows a score, drawn with ad_star_4.
                    assertEquals(R.mipmap.ad_star_4, icon(h, R.id.reward_ad_bottom_bar_app_score));
                }
                h.complete();
                assertEquals(type[2], text(h, R.id.reward_ad_cover_app_name));
            }
            h.show(h.server.bid(1, "7", 0), screen);
            // Type 1 has no app row; its title and its description, with the prefix added, fill
            // the info fields and the cover detail.
            assertEquals(View.GONE, h.view(R.id.reward_ad_bottom_bar_app).getVisibility());
            assertEquals("T", text(h, R.id.reward_ad_ad_bottom_bar_info_title));
            assertEquals("(广告)D", text(h, R.id.reward_ad_ad_bottom_bar_info_description));
            h.complete();
            assertEquals("T", text(h, R.id.reward_ad_cover_info_detail));
        }
    }

    @Test
    public void landscapeButtonsFollowTheDownload() throws Exception {
        TestHost h = new TestHost();
        h.show(h.server.bid(5, "7", 0), 0);
        h.prepare();
        h.view(R.id.reward_ad_bottom_bar).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Drives the download's ResultReceiver by hand: 4001 with totalBytes 200 starts the
        // download, 4004 with writtenBytes 50 is progress, and 4002 finishes it.
        ResultReceiver receiver = service.getParcelableExtra("receiver");
        Bundle result = new Bundle();
        result.putLong("totalBytes", 200);
        result.putString("fileName", "com.example.demo");
        receiver.send(4001, result);
        result.putLong("writtenBytes", 50);
        receiver.send(4004, result);
        TestHost.idle(0);
        // 50 of 200 bytes is 25 percent, shown in the bottom bar and later on the cover.
        assertEquals("下载中 25%", text(h, R.id.reward_ad_bottom_bar_action));
        h.complete();
        assertEquals("下载中 25%", text(h, R.id.reward_ad_cover_action));
        // While a download runs, the cover action has no animation.
        assertNull(h.view(R.id.reward_ad_cover_action).getAnimation());
        receiver.send(4002, result);
        TestHost.idle(0);
        assertEquals("立即安装", text(h, R.id.reward_ad_bottom_bar_action));
        assertEquals("点击安装", text(h, R.id.reward_ad_cover_action));
        // The download events land in the log between click and reward because they were sent
        // before complete.
        assertEquals(Arrays.asList("show", "click", "started 200 com.example.demo", "progress 50/200",
                "reward true 0 ''", "complete", "finished 200 com.example.demo"), h.calls);
        // A cover click starts a new service intent with its own receiver; 150 of 200 bytes then
        // shows 75 percent.
        h.view(R.id.reward_ad_cover).performClick();
        ResultReceiver coverReceiver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getParcelableExtra("receiver");
        result.putLong("writtenBytes", 150);
        coverReceiver.send(4004, result);
        TestHost.idle(0);
        assertEquals("下载中 75%", text(h, R.id.reward_ad_cover_action));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.demo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // After the package is installed, a pause and resume updates both labels.
        h.screen.pause().resume();
        assertEquals("立即打开", text(h, R.id.reward_ad_bottom_bar_action));
        assertEquals("点击打开", text(h, R.id.reward_ad_cover_action));
    }
}
