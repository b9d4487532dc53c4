/*
 * Callbacks for an ad's APK download: its start, progress in bytes written out of the total, its
 * finish, and its failure, each naming the file and app.
 */
package com.pelridex.sdk;

public interface WNAdDownloadListener {
    void onDownloadStarted(long totalBytes, String fileName, String appName);

    void onDownloadProgress(long totalBytes, long writtenBytes);

    void onDownloadFinished(long totalBytes, String fileName, String appName);

    void onDownloadFailed(String fileName, String appName);
}
