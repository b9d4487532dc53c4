/*
 * Takes loaded reward video ads through ContentProvider.call and stores them with
 * RewardVideoAdHelper.cacheAd in the process this provider runs in. The static call forwards to a
 * ContentResolver, so a sender in any process reaches that process. Query, insert, update, delete
 * and getType only return null or 0.
 */
package com.pelridex.sdk.ad.component;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelridex.sdk.ad.RewardVideoAdHelper;
import com.pelridex.sdk.ad.model.AdEntry;

/**
 * In multi-process mode a loaded ad is handed to this provider, which caches it in the process
 * the players run in. It serves no data.
 */
public class WNContentProvider extends ContentProvider {

    public static Bundle call(ContentResolver resolver, Uri uri, String method, String arg, Bundle extras) {
        return resolver.call(uri, method, arg, extras);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the method_cache_reward_video_ad method with non-null extras is acted on. Any other
        // method, or null extras, does nothing and returns null.
        if ("method_cache_reward_video_ad".equals(method) && extras != null) {
            // Set before reading so the Bundle unpacks "ad" with the class loader that knows
            // AdEntry.
            extras.setClassLoader(AdEntry.class.getClassLoader());
            RewardVideoAdHelper.cacheAd((AdEntry) extras.getSerializable("ad"));
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; nothing needs setting up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
