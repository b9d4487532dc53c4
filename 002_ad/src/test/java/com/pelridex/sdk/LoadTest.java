/*
 * Robolectric tests of requesting a reward video ad. Each test gets a fresh TestServer and SDK
 * init. A load sets the server's adBody or adStatus beforehand, calls the manager or
 * RewardVideoAds, and blocks until the shared listener has put either the loaded ad or an error
 * code into results. It then returns that first entry, and feed and splash loads are expected to
 * throw.
 */
package com.pelridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.pelridex.sdk.ad.RewardVideoAdHelper;
import com.pelridex.sdk.ad.RewardVideoAds;
import com.pelridex.sdk.ad.model.AdEntry;
import com.pelridex.sdk.ad.utils.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    TestServer server;
    /**
     * Holds a WNRewardVideoAd on success or an Integer code on error; it is cleared before each
     * load, so entry 0 is that load's answer.
     */
    final List<Object> results = new ArrayList<>();

    final WNRewardVideoAd.RewardVideoAdListener listener = new WNRewardVideoAd.RewardVideoAdListener() {
        @Override
        public void onLoad(WNRewardVideoAd ad) {
            results.add(ad);
        }

        @Override
        public void onError(int code, String message) {
            results.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Third and fourth arguments false; the multi-process test in ClickTest passes true as the
        // fourth.
        WNAdSdk.init(RuntimeEnvironment.getApplication(), server.url(), false, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Object load(String slot) throws Exception {
        results.clear();
        // A null slot is passed as a null WNAdSlot, which the error test expects to end in 60001.
        WNAdSdk.getAdManager().loadRewardVideoAd(slot == null ? null : new WNAdSlot(slot, 1), listener);
        TestServer.await(() -> !results.isEmpty());
        return results.get(0);
    }

    Object loadThroughRewardVideoAds(String slot) throws Exception {
        results.clear();
        RewardVideoAds.loadRewardVideoAd(new WNAdSlot(slot, 1), listener);
        TestServer.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void playableBidIsCachedReportedAndPrefetched() throws Exception {
        server.adBody = server.bid(1, "7", 0);
        AdEntry ad = (AdEntry) load("slot-1");
        assertEquals("slot-1", ad.adData.slotId);
        assertEquals(1, ad.adData.orientation);
        TestServer.await(() -> server.got("/report", "\"ad_slot\"", "slot-1"));
        TestServer.await(() -> server.got("/report", "\"ad_fill\"", "u-1"));
        File cache = new File(WNAdSdk.getContext().getCacheDir(), "ad_cache");
        String video = server.url() + "/files/v.mp4";
        // getCachedPath returns the URL itself until the file is cached, so this waits for the
        // prefetch to finish.
        TestServer.await(() -> !HttpUtil.getCachedPath(cache, video).equals(video));
        // The loaded entry is kept under its id, and takeCachedAd hands back that same instance.
        assertSame(ad, RewardVideoAdHelper.takeCachedAd(ad.getId()));
    }

    @Test
    public void unusableAnswersAndFailuresReachOnError() throws Exception {
        // Expected codes: 60001 for a null slot; 60008 for a body that is not JSON, an empty bid
        // list, or material marked 3 or empty; 60007 for an HTTP 500.
        assertEquals(60001, load(null));
        server.adBody = "not json";
        assertEquals(60008, load("slot-1"));
        server.adBody = "{\"code\":0,\"bid\":[]}";
        assertEquals(60008, load("slot-1"));
        server.adBody = server.bid(1, "3", 0);
        assertEquals(60008, load("slot-1"));
        server.adBody = server.bid(1, "", 0);
        assertEquals(60008, load("slot-1"));
        TestServer.await(() -> server.got("\"ad_error\"", "60008"));
        server.adStatus = 500;
        assertEquals(60007, load("slot-1"));
        TestServer.await(() -> server.got("\"ad_error\"", "60007"));
    }

    @Test
    public void rewardVideoAdsAnswersNoBidAndAnUntypedMaterialWithNoFill() throws Exception {
        server.adBody = "{\"code\":0,\"bid\":[]}";
        assertEquals(60008, loadThroughRewardVideoAds("slot-1"));
        server.adBody = server.bid(1, "", 0);
        assertEquals(60008, loadThroughRewardVideoAds("slot-1"));
        server.adBody = server.bid(1, "7", 0);
        assertTrue(loadThroughRewardVideoAds("slot-1") instanceof AdEntry);
    }

    @Test
    public void feedAndSplashLoadsRefuse() {
        WNAdManager manager = WNAdSdk.getAdManager();
        assertThrows(() -> manager.loadFeedAd(new WNAdSlot("s", 1), null));
        assertThrows(() -> manager.loadSplashAd(new WNAdSlot("s", 1), null, 1000));
    }

    static void assertThrows(Runnable load) {
        try {
            // Only UnsupportedOperationException passes; any other exception propagates, and
            // returning normally fails the test.
            load.run();
        } catch (UnsupportedOperationException expected) {
            return;
        }
        throw new AssertionError("no UnsupportedOperationException");
    }
}
