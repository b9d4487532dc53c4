/*
 * Host app. In onCreate it starts the SDK with the server address and multi-process flag taken
 * from system properties and loads a reward video for the configured slot. Once the ad loads, it
 * attaches listeners that print each interaction and download callback, then shows the ad on this
 * activity. A load error is printed and nothing is shown.
 */
package com.pelridex.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelridex.sdk.WNAdDownloadListener;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.WNAdSlot;
import com.pelridex.sdk.WNRewardVideoAd;

/**
 * The shortest host app. Its settings: ad.server (the ad server's address), ad.slot, ad.orientation
 * (0 landscape, 1 portrait) and ad.multiProcess. It shows the ad as soon as it loads and prints
 * every callback.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are JVM system properties, not Android resources; Boolean.getBoolean is true only
        // when ad.multiProcess is set to "true", ignoring case.
        WNAdSdk.init(this, System.getProperty("ad.server"), true, Boolean.getBoolean("ad.multiProcess"));
        // Integer.getInteger falls back to 1 when ad.orientation is absent or not a number.
        WNAdSlot slot = new WNAdSlot(System.getProperty("ad.slot"), Integer.getInteger("ad.orientation", 1));
        WNAdSdk.getAdManager().loadRewardVideoAd(slot, new WNRewardVideoAd.RewardVideoAdListener() {
            @Override
            public void onLoad(WNRewardVideoAd ad) {
                print("onLoad");
                // Set before showRewardVideoAd, so the listener is in place when the ad is shown.
                ad.setInteractionListener(new WNRewardVideoAd.InteractionListener() {
                    @Override
                    public void onAdShow() {
                        print("onAdShow");
                    }

                    @Override
                    public void onAdClick() {
                        print("onAdClick");
                    }

                    @Override
                    public void onAdClose() {
                        print("onAdClose");
                    }

                    @Override
                    public void onRewardVerify(boolean verified, int amount, String name) {
                        print("onRewardVerify " + verified + " " + amount + " '" + name + "'");
                    }

                    @Override
                    public void onVideoComplete() {
                        print("onVideoComplete");
                    }
                });
                // Set before the show call as well, so the download callbacks have somewhere to
                // go.
                ad.setDownloadListener(new WNAdDownloadListener() {
                    @Override
                    public void onDownloadStarted(long totalBytes, String fileName, String appName) {
                        print("onDownloadStarted " + totalBytes + " " + fileName + " " + appName);
                    }

                    @Override
                    public void onDownloadProgress(long totalBytes, long writtenBytes) {
                        print("onDownloadProgress " + writtenBytes + "/" + totalBytes);
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        print("onDownloadFinished " + totalBytes + " " + fileName + " " + appName);
                    }

                    @Override
                    public void onDownloadFailed(String fileName, String appName) {
                        print("onDownloadFailed " + fileName + " " + appName);
                    }
                });
                // MainActivity.this is needed because a bare this here would be the anonymous load
                // listener.
                ad.showRewardVideoAd(MainActivity.this);
            }

            @Override
            public void onError(int code, String message) {
                print("onError " + code + " " + message);
            }
        });
    }

    static void print(String line) {
        // The "host: " prefix separates these lines from Phone's "phone: " lines in the same
        // output.
        System.out.println("host: " + line);
    }
}
