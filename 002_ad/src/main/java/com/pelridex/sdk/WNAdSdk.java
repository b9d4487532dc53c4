package com.pelridex.sdk;

import android.content.Context;

import com.pelridex.sdk.ad.AdManagerImpl;

/**
 * The host's start: init keeps the application context, the ad server's address and the flags that
 * the rest of the SDK reads.
 */
public final class WNAdSdk {
    private static Context context;
    private static String serverUrl;
    private static boolean debug;
    private static boolean multiProcess;

    /**
     * @param serverUrl the ad and report server, e.g. from the host's settings; requests go to
     *                  serverUrl + "/ad" and reports to serverUrl + "/report"
     */
    public static void init(Context ctx, String serverUrl, boolean debug, boolean multiProcess) {
        WNAdSdk.context = ctx.getApplicationContext();
        WNAdSdk.serverUrl = serverUrl;
        WNAdSdk.debug = debug;
        WNAdSdk.multiProcess = multiProcess;
    }

    public static WNAdManager getAdManager() {
        return AdManagerImpl.getInstance();
    }

    public static Context getContext() {
        return context;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean supportMultiProcess() {
        return multiProcess;
    }
}
