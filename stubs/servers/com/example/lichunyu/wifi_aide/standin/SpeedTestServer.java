// Stand-in for the speed-test servers: serves random4000x4000.jpg downloads and
// accepts upload.php POSTs on 127.0.0.1:80, throttled to a fixed byte rate.
package com.example.lichunyu.wifi_aide.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class SpeedTestServer {
    private static final int FILE_SIZE = 2_000_000;
    private static final int CHUNK = 16 * 1024;

    private final long bytesPerSecond;
    private final List<String> hosts = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private SpeedTestServer(long bytesPerSecond) throws IOException {
        this.bytesPerSecond = bytesPerSecond;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static SpeedTestServer start(long bytesPerSecond) throws IOException {
        SpeedTestServer s = new SpeedTestServer(bytesPerSecond);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Host header of every request received so far, in arrival order. */
    public List<String> hosts() {
        synchronized (hosts) {
            return new ArrayList<>(hosts);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (hosts) {
                hosts.add(String.valueOf(ex.getRequestHeaders().getFirst("Host")));
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.endsWith("random4000x4000.jpg")) {
                download(ex);
            } else if ("POST".equals(method) && path.endsWith("upload.php")) {
                upload(ex);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * The real file is an actual JPEG image; this stub streams FILE_SIZE bytes of fresh random
     * data under an image/jpeg header.
     */
    private void download(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, FILE_SIZE);
        long start = System.nanoTime();
        byte[] buf = new byte[CHUNK];
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; sent < FILE_SIZE; ) {
                int n = (int) Math.min(CHUNK, FILE_SIZE - sent);
                // Real speed-test servers send as fast as the link allows; here pace caps both
                // downloads and uploads at bytesPerSecond, so a measured speed reflects that rate
                // rather than the network.
                pace(start, sent + n);
                ThreadLocalRandom.current().nextBytes(buf);
                out.write(buf, 0, n);
                sent += n;
            }
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        long start = System.nanoTime();
        byte[] buf = new byte[CHUNK];
        try (InputStream in = ex.getRequestBody()) {
            long got = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                got += n;
                pace(start, got);
            }
        }
        byte[] body = "ok".getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sleeps until transferring {@code bytes} since {@code start} stays within the rate. */
    private void pace(long start, long bytes) throws IOException {
        long dueNanos = bytes * 1_000_000_000L / bytesPerSecond;
        long wait = dueNanos - (System.nanoTime() - start);
        if (wait <= 0) return;
        try {
            Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
