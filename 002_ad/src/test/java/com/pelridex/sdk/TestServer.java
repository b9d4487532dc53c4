/*
 * Runs an HTTP server on the loopback address for the tests, on a port the system picks, started
 * in the constructor. Each request is recorded in hits as its path, query included, plus its body.
 * /ad? answers adBody with adStatus, /files/ answers file, /report gets an empty 200 and anything
 * else an empty 404. got and TestHost.reports search hits; bid() builds a bid whose URLs all point
 * back here. await pumps the main looper so that SDK callbacks posted there can run while a test
 * waits.
 */
package com.pelridex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** An ad server on 127.0.0.1 for the tests: /ad answers adBody, /report and pings are recorded. */
public class TestServer {
    public final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * The default is a success code with no bids in the list.
     */
    public volatile String adBody = "{\"code\":0,\"bid\":[]}";
    public volatile int adStatus = 200;
    /**
     * The same 20000 bytes are served for every /files/ path, the video and the APK alike.
     */
    public volatile byte[] file = new byte[20000];
    private final HttpServer server;

    public TestServer() throws Exception {
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The URI string keeps the query, so "/ad?slot_id=..." matches "/ad?" below, and the
            // recorded hit shows the query too.
            String path = exchange.getRequestURI().toString();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            byte[] reply = new byte[0];
            // /report and any path not matched below keep this status.
            int status = path.startsWith("/report") ? 200 : 404;
            if (path.startsWith("/ad?")) {
                reply = adBody.getBytes(StandardCharsets.UTF_8);
                status = adStatus;
            } else if (path.startsWith("/files/")) {
                reply = file;
                status = 200;
            }
            // Recorded before the reply goes out, so by the time a client has its answer, got can
            // already see the hit.
            hits.add(path + " " + body.toString(StandardCharsets.UTF_8));
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** True once some hit holds every one of the given parts. */
    public boolean got(String... parts) {
        for (String hit : hits) {
            boolean all = true;
            for (String part : parts) {
                // &= keeps testing each part; with no parts, the first hit matches, and with no
                // hits at all got returns false.
                all &= hit.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** A bid in the server's JSON, its video and files served from here. */
    public String bid(int interactionType, String materialType, int downloadConfirm) {
        // interactionType also goes into the uuid: bid(2, "video", 1) gives uuid "u-2",
        // interactionType 2 and downloadConfirm 1.
        return "{\"code\":0,\"bid\":[{\"uuid\":\"u-" + interactionType + "\",\"adId\":\"a1\",\"requestId\":\"r1\","
                + "\"interactionType\":" + interactionType + ",\"content\":{"
                + "\"action\":{\"url\":\"" + url() + "/landing\",\"downloadConfirm\":" + downloadConfirm + ","
                + "\"clickUrls\":[\"" + url() + "/click\"],\"tracking\":{\"installedUrls\":[\"" + url() + "/installed\"],"
                + "\"startUrl\":\"" + url() + "/dl-start\",\"completeUrl\":\"" + url() + "/dl-complete\",\"finishUrl\":\"" + url() + "/dl-finish\"}},"
                + "\"app\":{\"appName\":\"Demo\",\"packageName\":\"com.example.demo\"},"
                + "\"materials\":[{\"type\":\"" + materialType + "\",\"videoUrl\":\"" + url() + "/files/v.mp4\","
                + "\"title\":\"T\",\"description\":\"D\",\"copyText\":\"acc-1\",\"copiedHint\":\"copied\","
                + "\"appPackageName\":\"com.example.chat\",\"downloadUrl\":\"" + url() + "/files/app.apk\","
                + "\"loadTimeout\":5,\"duration\":15,\"skipDelay\":5000,\"rating\":4.6,\"commentCount\":12,\"account\":\"acc-1\"}]}}]}";
    }

    /** Runs the main looper until done, for at most five seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline: the looper runs in real time here, not in simulated time.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs every task queued on the main looper, where SDK callbacks such as onLoad
            // arrive; the short sleep gives the server and other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
