// Stand-in for the ad and report server, an outside service this SDK talks to (not rebuilt here).
// Run: java stubs/AdServer.java PORT [BIDS_FILE]   (listens on 127.0.0.1 only)
//  GET /ad?slot_id=S  -> {"code":0,"bid":[bid]} with the slot's bid from the bids file, or a
//                        non-zero code for a slot the file does not name;
//  GET /files/NAME    -> the file stubs/files/NAME (video, image and APK placeholders);
//  POST /report       -> prints the reported event; any other path is printed as a tracking hit.
// In the bids file, each line is "SLOT BID_JSON"; ${server} there stands for this server's address.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AdServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path bidsFile = Path.of(args.length > 1 ? args[1] : "stubs/bids.txt").toAbsolutePath();
        Path stubs = bidsFile.getParent();
        String server = "http://127.0.0.1:" + port;
        Map<String, String> bids = new HashMap<>();
        for (String line : Files.readAllLines(bidsFile)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                bids.put(line.substring(0, space), line.substring(space + 1).trim().replace("${server}", server));
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/ad")) {
                String slot = query(exchange, "slot_id");
                String bid = bids.get(slot);
                System.out.println("ad request: slot " + slot + (bid == null ? " (unknown)" : ""));
                reply(exchange, 200, (bid == null ? "{\"code\":40004,\"msg\":\"unknown slot\",\"bid\":[]}"
                        : "{\"code\":0,\"bid\":[" + bid + "]}").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                Path file = stubs.resolve("files").resolve(path.substring(7)).normalize();
                boolean found = file.startsWith(stubs.resolve("files")) && Files.isRegularFile(file);
                System.out.println("file: " + path + (found ? "" : " (not found)"));
                reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
            } else if (path.equals("/report")) {
                System.out.println("report: " + body);
                reply(exchange, 200, new byte[0]);
            } else {
                System.out.println("tracking: " + exchange.getRequestURI());
                reply(exchange, 200, new byte[0]);
            }
        });
        http.start();
        System.out.println("ad server stand-in on " + server + ", slots " + bids.keySet());
    }

    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
