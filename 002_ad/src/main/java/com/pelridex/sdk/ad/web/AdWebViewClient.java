/*
 * Subclasses WebViewClient with no overridden callbacks, adding two boolean flags.
 */
package com.pelridex.sdk.ad.web;

import android.webkit.WebViewClient;

public class AdWebViewClient extends WebViewClient {
    /**
     * Static and public, so one value shared by all instances.
     */
    public static boolean enabled = true;
    /**
     * Per instance and package-private; starts false.
     */
    boolean ready;

}
