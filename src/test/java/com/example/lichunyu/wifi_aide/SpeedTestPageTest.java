/*
 * Drives the speed page's start button through a full download and upload, through servers that
 * answer 503, through a failed connection, and without Wi-Fi. The tests poll the button's enabled
 * state while idling the main looper, because the end of a run re-enables it.
 */
package com.example.lichunyu.wifi_aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import com.example.lichunyu.wifi_aide.standin.SpeedTestServer;
import com.lixiangdong.wifimanagement.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** startBtn's download and upload tests against the speed-test stand-in. */
public class SpeedTestPageTest extends WifiTestBase {

    private double mbps(int id) {
        // "1,234.5 Mbps" parses as 1234.5: the unit and the thousands commas are stripped.
        return Double.parseDouble(text(id).replace(" Mbps", "").replace(",", ""));
    }

    private static Location tokyo() {
        // A GPS location in Tokyo, used as the last known location or as a simulated update.
        Location tokyo = new Location(LocationManager.GPS_PROVIDER);
        tokyo.setLatitude(35.68);
        tokyo.setLongitude(139.76);
        return tokyo;
    }

    @Test
    public void fullRunUsesNearestServerAndShowsTheSpeeds() throws Exception {
        connectHomeWifi();
        start();
        // No last known location: the servers load on the first fix, here in Tokyo.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(tokyo());
        idle();

        SpeedTestServer server = SpeedTestServer.start(1_250_000); // 10 Mbps
        List<Float> dial = Collections.synchronizedList(new ArrayList<>());
        // Records every value the dial reports, so its positions can be checked after the run.
        this.<DashboarsView>view(R.id.dashboard1).setPrecentChange(dial::add);
        activity.wifiVMClick(view(R.id.WiFi_VM_image));
        view(R.id.startBtn).performClick();
        // Disabled from the click until the run ends; the loop below waits for it to come back.
        assertFalse(view(R.id.startBtn).isEnabled());

        List<String> phases = new ArrayList<>();
        double download = 0;
        long end = System.currentTimeMillis() + 90000;
        // Polls every 100 ms for at most 90 s of real time, idling the looper so posted updates
        // reach the views.
        while (!view(R.id.startBtn).isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
            String phase = text(R.id.startText);
            // Keeps the sequence of distinct phases, collapsing repeats, so the expected run reads
            // as exactly three entries.
            if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(phase)) phases.add(phase);
            // The download speed is read only while the download phase shows, so it keeps the last
            // value from that phase.
            if (phase.equals(activity.getString(R.string.test_down))) download = mbps(R.id.download_text);
        }
        server.stop();

        assertTrue(view(R.id.startBtn).isEnabled());
        assertEquals(List.of(activity.getString(R.string.test_down), activity.getString(R.string.test_up),
                activity.getString(R.string.wifiAide_retesting)), phases);
        // Each measured speed must land within 3 Mbps of the pace, between 7 and 13.
        assertEquals(10, download, 3);
        assertEquals(10, mbps(R.id.upload_text), 3);
        assertEquals(download, mbps(R.id.download_text), 0.5); // the last report may come between two looks
        // 10 Mbps stands at 62.5 on the dial's 0 to 100 scale; the end of the run resets it.
        assertTrue(dial.stream().anyMatch(v -> Math.abs(v - 62.5) < 5));
        assertEquals(0, dial.get(dial.size() - 1), 0);
        // More than one request reached the server, and every one of them named the Tokyo host,
        // the nearest to the fix.
        assertTrue(server.hosts().size() > 1);
        assertTrue(server.hosts().stream().allMatch("speedtest.tokyo.example.net"::equals));
    }

    @Test
    public void retriesAfterAReportEndAtTheLastServerAndResetThePage() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Set before start, so the servers load from it at once.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, tokyo());
        connectHomeWifi();
        start();
        // The last known location loaded the servers: no location updates are left running.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Each server answers 503 after the first 50 ms report, so each error moves to the next.
        List<String> hosts = Collections.synchronizedList(new ArrayList<>());
        // Listens on loopback port 80 and records each request's Host header.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        failing.createContext("/", ex -> {
            hosts.add(ex.getRequestHeaders().getFirst("Host"));
            try {
                // Holds the answer back 200 ms, so a progress report goes out before the 503.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Length -1 sends headers only, with no body.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        failing.start();
        try {
            view(R.id.startBtn).performClick();
            // Allows up to 20 s for the last server's failure to re-enable the button.
            waitFor(() -> view(R.id.startBtn).isEnabled(), 20000);
            Thread.sleep(500); // a request still on its way ends here too
        } finally {
            failing.stop(0);
        }
        // The retries moved on through the list, and its end reset the page.
        assertTrue(new HashSet<>(hosts).size() > 1);
    }

    @Test
    public void refusedServerResetsThePage() throws Exception {
        connectHomeWifi();
        start();
        // With nothing set up to answer, the attempt fails, and the page must reset within 10 s.
        view(R.id.startBtn).performClick();
        assertFalse(view(R.id.startBtn).isEnabled());
        waitFor(() -> view(R.id.startBtn).isEnabled(), 10000);
        // A late report of the failed attempt may still write test_down; the reset clears the
        // screen flag that startBtn set.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("0 Mbps", text(R.id.download_text));
    }

    @Test
    public void withoutWifiNothingStarts() throws Exception {
        setNetwork(-1, null, null);
        start();
        view(R.id.startBtn).performClick();
        // With no network at all, the toast is no_notwork.
        assertEquals(activity.getString(R.string.no_notwork), ShadowToast.getTextOfLatestToast());

        setNetwork(ConnectivityManager.TYPE_MOBILE, null, null);
        view(R.id.startBtn).performClick();
        // A mobile connection counts as no Wi-Fi; neither click started a run, so the button stays
        // enabled with its start label.
        assertEquals(activity.getString(R.string.wifi_not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.startBtn).isEnabled());
        assertEquals(activity.getString(R.string.start_test), text(R.id.startText));
    }
}
