/*
 * Fills the kernel's neighbour table and reports what it holds. startScan takes the first IPv4
 * address of wlan0, probe sends a one-byte datagram to each other host of its subnet, and a short
 * sleep lets address resolution finish before readArpMacs collects the MACs. The listener is
 * always called, even after an error, with whatever the table lists.
 */
package com.example.lichunyu.wifi_aide;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * Probes the Wi-Fi LAN so that the kernel's ARP cache lists its devices: one small UDP datagram to
 * every other host of wlan0's subnet (a /24 at most), then the MACs of /proc/net/arp. Only wlan0
 * is probed; without it nothing is sent and the ARP cache is read as it is.
 */
public class WifiProbeManager {

    public interface MacListListener {
        void onMacList(List<String> macList);
    }

    private static final int PROBE_PORT = 137;
    private static final long ARP_WAIT_MS = 300;

    /** Runs on the caller's thread. */
    public void startScan(MacListListener listener) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            if (wlan != null) {
                for (InterfaceAddress address : wlan.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        probe((Inet4Address) address.getAddress(), address.getNetworkPrefixLength());
                        // Gives the address resolutions started by the sends time to complete
                        // before the table is read.
                        Thread.sleep(ARP_WAIT_MS);
                        break;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        listener.onMacList(readArpMacs());
    }

    private void probe(Inet4Address self, int prefix) throws IOException {
        byte[] own = self.getAddress();
        // Packs the four bytes big-endian into an int; the masks stop sign extension, so byte -64
        // counts as 192.
        int ip = ((own[0] & 0xFF) << 24) | ((own[1] & 0xFF) << 16) | ((own[2] & 0xFF) << 8) | (own[3] & 0xFF);
        // Prefixes shorter than 24 are treated as 24: a /16 probes 8 host bits and a /26 probes 6.
        int hostBits = 32 - Math.max(prefix, 24);
        int network = ip & (-1 << hostBits);
        byte[] payload = new byte[]{0};
        // Bound to the interface's own address on a free port, so the datagrams leave from it.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(self, 0));
        try {
            // Skips host part 0 and the all-ones part: a /24 tries 1 to 254, while /31 and /32
            // send nothing.
            for (int host = 1; host < (1 << hostBits) - 1; host++) {
                int target = network | host;
                if (target == ip) continue;
                InetAddress address = InetAddress.getByAddress(new byte[]{
                        (byte) (target >> 24), (byte) (target >> 16), (byte) (target >> 8), (byte) target});
                try {
                    socket.send(new DatagramPacket(payload, payload.length, address, PROBE_PORT));
                } catch (IOException e) {
                    // A host that can't be reached is simply not listed.
                }
            }
        } finally {
            socket.close();
        }
    }

    private List<String> readArpMacs() {
        List<String> macs = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // The fourth column is the MAC; short lines and all-zero MACs are skipped, and the
                // header line was already read past.
                if (fields.length > 3 && !fields[3].equals("00:00:00:00:00:00")) {
                    macs.add(fields[3]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return macs;
    }
}
