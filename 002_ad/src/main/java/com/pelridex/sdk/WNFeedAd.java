/*
 * Feed ad type whose load listener declares no callbacks.
 */
package com.pelridex.sdk;

public interface WNFeedAd {
    interface FeedAdListener {
    }
}
