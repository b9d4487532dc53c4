/*
 * Points the SDK at a local TestServer, loads a reward video bid from it, shows the ad and records
 * each interaction and download callback as a short string in calls. show() sets the server's ad
 * body, loads through the ad manager and pumps the main looper until onLoad has stored the ad. It
 * then builds the activity the SDK started from host. video, prepare, complete and view read that
 * screen, so they only work after show(); reports searches the server's recorded hits.
 */
package com.pelridex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.pelridex.sdk.ad.model.AdEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A host app for the tests: loads a bid from its TestServer, records the ad's callbacks, shows it. */
public class TestHost implements WNRewardVideoAd.InteractionListener, WNAdDownloadListener {
    public final TestServer server = new TestServer();
    /**
     * Callback records in arrival order, such as "reward true 10 'coin'" or "progress 5000/20000";
     * a load failure adds "error CODE".
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Built and set up (created, started, resumed) at construction; it is passed to
     * showRewardVideoAd, and show() reads the intent started from it.
     */
    public final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One player handed to the VideoView's prepared and completion listeners; prepare and complete
     * both use it.
     */
    public final MediaPlayer player = new MediaPlayer();
    public AdEntry ad;
    public ActivityController<? extends Activity> screen;

    public TestHost() throws Exception {
        // The server is already listening once its constructor returns, so url() carries a real
        // port here.
        WNAdSdk.init(RuntimeEnvironment.getApplication(), server.url(), false, false);
    }

    /** Loads bid for a slot of this orientation and opens the screen that showRewardVideoAd asks for. */
    public Activity show(String bid, int orientation) throws Exception {
        server.adBody = bid;
        // Cleared so that the await below waits for this load, not one left over from an earlier
        // show().
        ad = null;
        WNAdSdk.getAdManager().loadRewardVideoAd(new WNAdSlot("slot-1", orientation), new WNRewardVideoAd.RewardVideoAdListener() {
            @Override
            public void onLoad(WNRewardVideoAd loaded) {
                loaded.setInteractionListener(TestHost.this);
                loaded.setDownloadListener(TestHost.this);
                loaded.showRewardVideoAd(host);
                // Assigned last, after showRewardVideoAd, so await only ends once the show call
                // has run; the cast expects the loaded ad to be an AdEntry.
                ad = (AdEntry) loaded;
            }

            @Override
            public void onError(int code, String message) {
                calls.add("error " + code);
            }
        });
        // After onError, ad stays null and this throws "timed out" after five seconds.
        TestServer.await(() -> ad != null);
        // Expects showRewardVideoAd to have started an activity from host; the screen's class is
        // taken from the intent's component.
        Intent started = shadowOf(host).getNextStartedActivity();
        // Passing the same intent lets the screen read its extras; setup takes it through create,
        // start and resume.
        screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        return screen.get();
    }

    public VideoView video() {
        return screen.get().findViewById(R.id.reward_ad_video);
    }

    public void prepare() {
        // Calls the listener the screen registered on its VideoView, as if the video had become
        // ready to play.
        shadowOf(video()).getOnPreparedListener().onPrepared(player);
    }

    public void complete() {
        shadowOf(video()).getOnCompletionListener().onCompletion(player);
    }

    public <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    public static void idle(int seconds) {
        // Advances the main looper's simulated clock, running each posted task that falls due
        // within that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Reports that hold all parts, once the report that holds last has come. */
    public int reports(String last, String... parts) throws Exception {
        // Reports may still be in flight, so the count waits until some hit contains last.
        TestServer.await(() -> server.got(last));
        int count = 0;
        for (String hit : server.hits) {
            boolean all = true;
            for (String part : parts) {
                all &= hit.contains(part);
            }
            // Each hit counts at most once; with no parts, every hit counts.
            count += all ? 1 : 0;
        }
        return count;
    }

    @Override
    public void onAdShow() {
        calls.add("show");
    }

    @Override
    public void onAdClick() {
        calls.add("click");
    }

    @Override
    public void onAdClose() {
        calls.add("close");
    }

    @Override
    public void onRewardVerify(boolean verified, int amount, String name) {
        calls.add("reward " + verified + " " + amount + " '" + name + "'");
    }

    @Override
    public void onVideoComplete() {
        calls.add("complete");
    }

    @Override
    public void onDownloadStarted(long totalBytes, String fileName, String appName) {
        calls.add("started " + totalBytes + " " + fileName);
    }

    @Override
    public void onDownloadProgress(long totalBytes, long writtenBytes) {
        calls.add("progress " + writtenBytes + "/" + totalBytes);
    }

    @Override
    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
        calls.add("finished " + totalBytes + " " + fileName);
    }

    @Override
    public void onDownloadFailed(String fileName, String appName) {
        calls.add("failed " + fileName);
    }
}
