/*
 * Runs network work on a shared thread pool and posts results back through a main-looper Handler.
 * requestAd fetches a slot's bids from the server. downloadFile, fetchBitmap and loadImage all go
 * through fetch, which stores each URL's body in a file named by the hex MD5 of the URL. A later
 * fetch or getCachedPath for the same URL then finds the file on disk. Downloads are written under
 * a .tmp name and renamed only once complete, so an interrupted download is not mistaken for a
 * cached one.
 */
package com.pelridex.sdk.ad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pelridex.sdk.WNAdSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Talks to the ad server and keeps fetched media in a cache folder, one file per URL. */
public final class HttpUtil {
    /**
     * A cached pool adds threads as needed, so ad requests and media fetches run side by side
     * rather than waiting in a queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Used to deliver listener calls and set bitmaps on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Asks the server for the slot's bids, off the main thread; the listener hears on it. */
    public static void requestAd(final String slotId, final RequestListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    // The slot id is URL-encoded, so spaces or an & in it cannot break the query;
                    // for example, "a b" becomes "a%20b".
                    String url = WNAdSdk.getServerUrl() + "/ad?slot_id=" + Uri.encode(slotId);
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    code = conn.getResponseCode();
                    // Only a 200 status reads the body. Any other status passes the server's
                    // reason phrase as the message, and an I/O failure below gives code -1.
                    body = code == HttpURLConnection.HTTP_OK ? read(conn.getInputStream()) : conn.getResponseMessage();
                    conn.disconnect();
                } catch (IOException e) {
                    code = -1;
                    // String.valueOf turns a null exception message into the text "null", so the
                    // listener never receives null on this path.
                    body = String.valueOf(e.getMessage());
                }
                // Copied into final locals because the posted Runnable can only capture
                // effectively final variables, and code and body are assigned on two branches.
                final int resultCode = code;
                final String result = body;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == HttpURLConnection.HTTP_OK) {
                            listener.onSucceed(result);
                        } else {
                            listener.onFailed(resultCode, result);
                        }
                    }
                });
            }
        });
    }

    /** Fetches url into dir in the background, for getCachedPath to find later. */
    public static void downloadFile(final String url, final File dir) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                fetch(url, dir);
            }
        });
    }

    /** The cached file for url if it has been fetched, else url itself. */
    public static String getCachedPath(File dir, String url) {
        // Either result works as a media source: a local path once the file is cached, otherwise
        // the remote URL to read directly.
        File file = cacheFile(dir, url);
        return file.exists() ? file.getAbsolutePath() : url;
    }

    public static void loadImage(final String url, final File dir, final ImageView imageView) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetchBitmap(url, dir);
                // A failed fetch or decode leaves the ImageView unchanged.
                if (bitmap != null) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    /** Blocks; null when the image can't be had or decoded. */
    public static Bitmap fetchBitmap(String url, File dir) {
        File file = fetch(url, dir);
        // BitmapFactory.decodeFile returns null for a file it cannot decode as an image.
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private static File fetch(String url, File dir) {
        File file = cacheFile(dir, url);
        // A URL already on disk is returned without any network request.
        if (file.exists()) {
            return file;
        }
        // The temporary file sits beside the final one, so renameTo stays within one directory.
        File tmp = new File(dir, file.getName() + ".tmp");
        try {
            // mkdirs creates the folder on first use. Its result is ignored because it returns
            // false when the folder already exists.
            dir.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A status other than 200 stores nothing and returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                copy(in, out);
            }
            conn.disconnect();
            // A failed rename counts as a failed download, so null is returned.
            return tmp.renameTo(file) ? file : null;
        } catch (IOException e) {
            // Removes a partly written temporary file so the next attempt starts fresh.
            tmp.delete();
            return null;
        }
    }

    private static File cacheFile(File dir, String url) {
        try {
            // MD5 serves only as a fixed-length file name: its 16 bytes print as 32 lowercase hex
            // digits, and %032x keeps leading zeros.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(dir, String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            // The checked exceptions here can only come from a missing MD5 algorithm or UTF-8
            // charset, so they are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        in.close();
        // Decodes the whole body as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1 at the end of the stream; neither stream is
        // closed here.
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    public interface RequestListener {
        void onSucceed(String response);

        void onFailed(int code, String message);
    }
}
