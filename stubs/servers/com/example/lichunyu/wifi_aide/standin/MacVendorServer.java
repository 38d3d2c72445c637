// Stand-in for the MAC-vendor web service http://api.macvendors.com/<MAC>,
// answering from Debian's IEEE OUI list (/usr/share/ieee-data/oui.txt).
package com.example.lichunyu.wifi_aide.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacVendorServer {
    private static final Pattern OUI_LINE = Pattern.compile("^([0-9A-F]{2})-([0-9A-F]{2})-([0-9A-F]{2})\\s+\\(hex\\)\\s+(.*?)\\s*$");
    private static final Pattern MAC = Pattern.compile("^([0-9A-F]{2})[:-]([0-9A-F]{2})[:-]([0-9A-F]{2})([:-][0-9A-F]{2}){3}$");
    private static Map<String, String> vendors;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    private MacVendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static MacVendorServer start() throws IOException {
        loadVendors();
        MacVendorServer s = new MacVendorServer();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static synchronized void loadVendors() throws IOException {
        if (vendors != null) return;
        Map<String, String> map = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("/usr/share/ieee-data/oui.txt"), StandardCharsets.UTF_8)) {
            Matcher m = OUI_LINE.matcher(line);
            if (m.matches()) map.put(m.group(1) + m.group(2) + m.group(3), m.group(4));
        }
        vendors = map;
    }

    /**
     * The real service limits how often a client may query it and answers excess requests with
     * 429; this stub answers every request at once.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            // One request a connection: the app makes a new client for every lookup.
            ex.getResponseHeaders().set("Connection", "close");
            String mac = ex.getRequestURI().getPath().substring(1).toUpperCase();
            Matcher m = MAC.matcher(mac);
            String org = m.matches() ? vendors.get(m.group(1) + m.group(2) + m.group(3)) : null;
            if (!"GET".equals(ex.getRequestMethod()) || org == null) {
                // This 404 carries no body, while the real service sends a short JSON error with
                // its 404.
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = org.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }
}
