/*
 * Holds one parsed ad bid and can cross processes through Java serialization, which is why every
 * nested type also implements Serializable. fromJson walks the bid's JSON with opt getters: a
 * missing string becomes an empty string and a missing number becomes 0. A missing object leaves
 * its field null, while the clickUrls and installedUrls arrays always become lists, empty when
 * absent. slotId comes from the caller rather than the JSON, and fromJson never sets filePath or
 * orientation.
 */
package com.pelridex.sdk.ad.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One bid from the ad server, keyed in JSON by the field names below. */
public class AdData implements Serializable {
    public String slotId;
    public String uuid;
    public String adId;
    public String requestId;
    public String platform;
    public String extraInfo;
    /** Where DownloadService saves the ad's APK. */
    public String filePath;
    /**
     * Read with optInt, so it is 0 when absent; reports send it as interaction_type.
     */
    public int interactionType;
    /** Taken from the slot: 0 landscape, any other portrait. */
    public int orientation;
    /**
     * Null when the bid has no content object.
     */
    public Content content;

    public static class Content implements Serializable {
        /**
         * Null when content has no action object.
         */
        public AdAction action;
        /**
         * Null when content has no materials array; otherwise it holds one Material per array
         * entry, in order.
         */
        public List<Material> materials;
        /**
         * Null when content has no app object.
         */
        public AppInfo app;
    }

    public static class AdAction implements Serializable {
        public String url;
        public int downloadConfirm;
        /**
         * Never null once an action has been parsed; it is empty when the JSON lacks the array.
         */
        public List<String> clickUrls;
        /**
         * Null when the action has no tracking object.
         */
        public AdTracking tracking;
    }

    public static class AdTracking implements Serializable {
        /**
         * Never null once tracking has been parsed; it is empty when the array is missing.
         */
        public List<String> installedUrls;
        public String startUrl;
        public String completeUrl;
        public String finishUrl;
    }

    public static class AppInfo implements Serializable {
        public String appName;
        public String packageName;
    }

    public static class Material implements Serializable {
        public String type;
        public String videoUrl;
        public String adxId;
        public String title;
        public String description;
        public String copyText;
        public String copiedHint;
        public String appPackageName;
        public String downloadUrl;
        /** Seconds the player may take to prepare. */
        public double loadTimeout;
        /** Seconds of the countdown. */
        public double duration;
        /** Milliseconds before the skip button shows. */
        public int skipDelay;
        public String iconUrl;
        public double rating;
        public int commentCount;
        public String account;
        public String coverUrl;
    }

    /** Returns null for a null bid; missing parts stay null and fail isValidAd. */
    public static AdData fromJson(JSONObject bid, String slotId) {
        if (bid == null) {
            return null;
        }
        AdData data = new AdData();
        // The slot id is taken from the caller; nothing in the bid is read for it.
        data.slotId = slotId;
        data.uuid = bid.optString("uuid");
        data.adId = bid.optString("adId");
        data.requestId = bid.optString("requestId");
        data.platform = bid.optString("platform");
        data.extraInfo = bid.optString("extraInfo");
        data.interactionType = bid.optInt("interactionType");
        JSONObject content = bid.optJSONObject("content");
        // Without content the ad keeps only its ids and interactionType, and content stays null,
        // so action, app and materials are never reached.
        if (content == null) {
            return data;
        }
        data.content = new Content();
        JSONObject action = content.optJSONObject("action");
        if (action != null) {
            data.content.action = new AdAction();
            data.content.action.url = action.optString("url");
            data.content.action.downloadConfirm = action.optInt("downloadConfirm");
            data.content.action.clickUrls = strings(action.optJSONArray("clickUrls"));
            JSONObject tracking = action.optJSONObject("tracking");
            if (tracking != null) {
                // The chained assignment stores the new object on the action and also keeps it in
                // t for the lines below.
                AdTracking t = data.content.action.tracking = new AdTracking();
                t.installedUrls = strings(tracking.optJSONArray("installedUrls"));
                t.startUrl = tracking.optString("startUrl");
                t.completeUrl = tracking.optString("completeUrl");
                t.finishUrl = tracking.optString("finishUrl");
            }
        }
        JSONObject app = content.optJSONObject("app");
        if (app != null) {
            data.content.app = new AppInfo();
            data.content.app.appName = app.optString("appName");
            data.content.app.packageName = app.optString("packageName");
        }
        JSONArray materials = content.optJSONArray("materials");
        if (materials != null) {
            data.content.materials = new ArrayList<>();
            for (int i = 0; i < materials.length(); i++) {
                JSONObject m = materials.optJSONObject(i);
                Material material = new Material();
                material.type = m.optString("type");
                material.videoUrl = m.optString("videoUrl");
                material.adxId = m.optString("adxId");
                material.title = m.optString("title");
                material.description = m.optString("description");
                material.copyText = m.optString("copyText");
                material.copiedHint = m.optString("copiedHint");
                material.appPackageName = m.optString("appPackageName");
                material.downloadUrl = m.optString("downloadUrl");
                // Fractional numbers stay doubles with 0 as the fallback; for example, a
                // loadTimeout of 7.5 stays 7.5 seconds.
                material.loadTimeout = m.optDouble("loadTimeout", 0);
                material.duration = m.optDouble("duration", 0);
                // skipDelay and commentCount go through optInt, which drops any fraction, so a
                // JSON value of 2500.9 becomes 2500.
                material.skipDelay = m.optInt("skipDelay");
                material.iconUrl = m.optString("iconUrl");
                material.rating = m.optDouble("rating", 0);
                material.commentCount = m.optInt("commentCount");
                material.account = m.optString("account");
                material.coverUrl = m.optString("coverUrl");
                data.content.materials.add(material);
            }
        }
        return data;
    }

    /**
     * Copies each entry as a string through optString. A null array gives an empty list, so
     * callers can loop over the result without a null check.
     */
    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        // The null check sits in the loop condition, so a null array ends the loop before its
        // first pass.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
