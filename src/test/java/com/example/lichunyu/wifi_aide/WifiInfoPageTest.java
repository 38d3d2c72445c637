/*
 * Drives MainActivity through Robolectric and checks its Wi-Fi info page: the device and network
 * labels, the receive rate taken from TrafficStats, what destroy releases, and how the page
 * answers Wi-Fi drops and network changes. Each test sets the network through WifiTestBase, then
 * starts the activity. It then moves time on the paused main looper with tick or idle, or in real
 * time with waitForProbe for work on other threads. Probes are seen from outside the app through
 * the namespace's UDP send counter.
 */
package com.example.lichunyu.wifi_aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import com.lixiangdong.wifimanagement.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowTrafficStats;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

public class WifiInfoPageTest extends WifiTestBase {

    /**
     * Sets the received-bytes counter before moving the main looper's clock 500 ms, so tasks that
     * fall due in that window read the new value.
     */
    private void tick(int totalRxBytes) {
        ShadowTrafficStats.setTotalRxBytes(totalRxBytes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** UDP datagrams sent in the namespace: only WifiProbeManager sends any. */
    private static long udpDatagramsSent() throws Exception {
        // Keeps the two Udp: lines of /proc/net/snmp, names first and values second; the colon
        // keeps the UdpLite: lines out. Splitting both on spaces lines each name up with its value
        // by index, with Udp: itself at index 0 in both.
        String[] lines = Files.readAllLines(Paths.get("/proc/net/snmp")).stream()
                .filter(l -> l.startsWith("Udp:")).toArray(String[]::new);
        String[] names = lines[0].split(" ");
        String[] values = lines[1].split(" ");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("OutDatagrams")) return Long.parseLong(values[i]);
        }
        // Reached when the header has no such field; a missing file throws from readAllLines
        // instead.
        throw new AssertionError("no OutDatagrams");
    }

    @Test
    public void startShowsWifiInfoPage() throws Exception {
        connectHomeWifi();
        start();
        // The model text is Build.BRAND and Build.MODEL joined by one space; wifi_xingxi is " : "
        // followed by text holding the SSID; wifi_yanma is the BSSID that connectHomeWifi set.
        assertEquals(Build.BRAND + " " + Build.MODEL, text(R.id.model_text));
        assertTrue(text(R.id.wifi_xingxi).startsWith(" : ") && text(R.id.wifi_xingxi).contains("HomeNet"));
        assertEquals("aa:bb:cc:dd:ee:ff", text(R.id.wifi_yanma));
    }

    @Test
    public void trafficFollowsTrafficStats() throws Exception {
        // The counter starts at 1000 before start(), so the first reading is the baseline; mobile
        // bytes stay at 0 so only the total moves between ticks.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(0);
        connectHomeWifi();
        start();
        // Each tick is 500 ms: 256 bytes in it are 512 per second.
        tick(1256);
        assertEquals("512 B/s", text(R.id.wifi_text) + text(R.id.wifi_text_kb));
        // 1536 more bytes in 500 ms is 3072 B/s, and 3072 / 1024 gives the expected 3 KB/s.
        tick(1256 + 1536);
        assertEquals("3 KB/s", text(R.id.wifi_text) + text(R.id.wifi_text_kb));
        // With the same counter no bytes arrive in the interval, and the expected text keeps the
        // KB unit: "0 KB/s", not "0 B/s".
        tick(1256 + 1536);
        assertEquals("0 KB/s", text(R.id.wifi_text) + text(R.id.wifi_text_kb));
    }

    @Test
    public void destroyReleasesReceiverTrafficAndLocation() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(1000);
        connectHomeWifi();
        start();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty()); // waits for a first fix
        // The app still counts as in the foreground when it stops, so onStop keeps the receiver.
        controller.pause().stop().destroy();
        // The receiver is matched by identity against the activity's wifiReceiver field, so other
        // receivers still registered do not fail this check.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == activity.wifiReceiver));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Had traffic polling outlived destroy, moving the counter from 1000 to 5000 over a 500 ms
        // tick would show a new rate of 8000 B/s; unchanged text shows that polling stopped.
        String shown = text(R.id.wifi_text);
        tick(5000);
        assertEquals(shown, text(R.id.wifi_text));
    }

    @Test
    public void disconnectAndReconnect() throws Exception {
        startOnDevicePage();
        // The device list already holds more than one entry from the first probe.
        assertTrue(list().getCount() > 1);

        // A drop disables startBtn and puts the not-connected string after the same " : " prefix.
        dropWifi();
        assertFalse(view(R.id.startBtn).isEnabled());
        assertEquals(" : " + activity.getString(R.string.wifiAide_not_connect), text(R.id.wifi_xingxi));

        // The reconnect needs only a plain broadcast, because the receiver is already registered.
        connectHomeWifi();
        broadcastNetworkState();
        assertTrue(view(R.id.startBtn).isEnabled());
        assertTrue(text(R.id.wifi_xingxi).contains("HomeNet"));
        waitForProbe();
    }

    @Test
    public void onlyAnSsidChangeStartsANewProbe() throws Exception {
        startOnDevicePage();
        // This count is taken after the first probe, which startOnDevicePage already waited for.
        long sent = udpDatagramsSent();
        // Rebroadcasting the same SSID must send no datagram, so the count stays equal across a
        // full probe wait.
        broadcastNetworkState();
        waitForProbe();
        assertEquals(sent, udpDatagramsSent());

        // With a new SSID and BSSID, the count must rise and wifi_yanma must show the new BSSID.
        setNetwork(ConnectivityManager.TYPE_WIFI, "OfficeNet", "aa:bb:cc:dd:ee:01");
        broadcastNetworkState();
        waitForProbe();
        assertTrue(udpDatagramsSent() > sent);
        assertEquals("aa:bb:cc:dd:ee:01", text(R.id.wifi_yanma));
        // The new network's probe cleared the device list that the page shows.
        assertEquals(0, this.<ListView>view(R.id.list_item).getCount());
        // Drops Wi-Fi so that the scanning loop, which dropWifi ends, does not keep running after
        // the test.
        dropWifi();
    }
}
