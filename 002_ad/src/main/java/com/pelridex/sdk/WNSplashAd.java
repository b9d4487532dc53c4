/*
 * Splash ad type whose load listener declares no callbacks.
 */
package com.pelridex.sdk;

public interface WNSplashAd {
    interface SplashAdListener {
    }
}
