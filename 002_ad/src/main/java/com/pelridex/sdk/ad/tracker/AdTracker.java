/*
 * Turns moments in an ad's life into named events for ReportHandler.onEvent. Each event carries
 * the ad's identifying fields from buildParams plus any extra keys. Raw tracking URLs go to
 * ReportHandler.send as GET pings instead. Every call only queues work on ReportHandler's single
 * background thread, so it returns without waiting for the network.
 */
package com.pelridex.sdk.ad.tracker;

import android.text.TextUtils;

import com.pelridex.sdk.ad.model.AdData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds the report events for an ad and pings its tracking URLs. */
public final class AdTracker {

    /**
     * Builds a new mutable map on each call, so callers can add keys such as area or error_code
     * without affecting other events. interaction_type is the int as text; for example, 2 becomes
     * "2".
     */
    public static Map<String, String> buildParams(AdData ad) {
        Map<String, String> params = new HashMap<>();
        params.put("slot_id", ad.slotId);
        params.put("uuid", ad.uuid);
        params.put("ad_id", ad.adId);
        params.put("request_id", ad.requestId);
        params.put("platform", ad.platform);
        params.put("extra_info", ad.extraInfo);
        params.put("interaction_type", String.valueOf(ad.interactionType));
        return params;
    }

    /**
     * A null list sends nothing, and reportUrl skips empty entries one by one.
     */
    public static void trackUrls(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                reportUrl(url);
            }
        }
    }

    public static void reportUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // A null body makes send issue a GET to the URL itself instead of posting to the
            // report endpoint.
            ReportHandler.send(url, null);
        }
    }

    /** An error before any ad exists, e.g. a failed load. */
    public static void reportError(String slotId, int code, String message) {
        // Only the slot is known at this point, so the error event carries none of the ad fields.
        Map<String, String> params = new HashMap<>();
        params.put("slot_id", slotId);
        sendError(params, code, message);
    }

    public static void trackError(AdData ad, int code, String message) {
        sendError(buildParams(ad), code, message);
    }

    /**
     * Used by both error paths; it adds the code and message to the given map in place before
     * sending.
     */
    private static void sendError(Map<String, String> params, int code, String message) {
        params.put("error_code", String.valueOf(code));
        params.put("error_msg", message);
        ReportHandler.onEvent("ad_error", params);
    }

    public static void trackExpose(AdData ad) {
        ReportHandler.onEvent("ad_show", buildParams(ad));
    }

    /** Area 0 is the bottom bar, 1 the end cover. */
    public static void trackAction(AdData ad, int area) {
        // For example, area 1 for the end cover sends the ad fields plus area=1 as an ad_show_area
        // event.
        Map<String, String> params = buildParams(ad);
        params.put("area", String.valueOf(area));
        ReportHandler.onEvent("ad_show_area", params);
    }

    public static void trackComplete(AdData ad) {
        ReportHandler.onEvent("ad_complete", buildParams(ad));
    }

    public static void trackReward(AdData ad) {
        ReportHandler.onEvent("ad_reward", buildParams(ad));
    }

    public static void trackJump(AdData ad) {
        ReportHandler.onEvent("ad_jump", buildParams(ad));
    }

    public static void trackClose(AdData ad) {
        ReportHandler.onEvent("ad_close", buildParams(ad));
    }

    /**
     * @param screen   0 portrait, 1 landscape
     * @param resumed  1 for the time paused before a resume, 0 for the time shown before a pause
     */
    public static void trackDuration(int screen, int resumed, long millis) {
        // Not tied to an ad, so none of the buildParams fields are added. For example, screen 1,
        // resumed 0 and 4200 ms send screen=1, resumed=0, duration=4200.
        Map<String, String> params = new HashMap<>();
        params.put("screen", String.valueOf(screen));
        params.put("resumed", String.valueOf(resumed));
        params.put("duration", String.valueOf(millis));
        ReportHandler.onEvent("ad_duration", params);
    }
}
