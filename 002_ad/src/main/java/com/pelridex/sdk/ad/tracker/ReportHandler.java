package com.pelridex.sdk.ad.tracker;

import android.util.Log;

import com.pelridex.sdk.WNAdSdk;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends events and tracking pings to the server, in order, off the main thread. */
public final class ReportHandler {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** Posts {"event": event, ...params} as JSON to the server's /report. */
    public static void onEvent(String event, Map<String, String> params) {
        JSONObject body = new JSONObject(params);
        try {
            body.put("event", event);
        } catch (org.json.JSONException ignored) {
        }
        send(WNAdSdk.getServerUrl() + "/report", body.toString());
    }

    /** A GET when body is null, else a JSON POST. Failures are only logged. */
    static void send(final String url, final String body) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(body.getBytes("UTF-8"));
                        }
                    }
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w("ReportHandler", "report to " + url + " failed: " + e);
                }
            }
        });
    }
}
