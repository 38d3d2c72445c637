/*
 * Checks the device page in three cases. First: the phone row first, then one row per neighbour
 * keyed by IP and MAC, the scan dialog's count, and the makers that arrive later. Second: a
 * refresh that spins its button and rebuilds the same list. Third: no list at all without Wi-Fi.
 * Each test gets its own vendor service, started before it and stopped after it.
 */
package com.example.lichunyu.wifi_aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;

import com.example.lichunyu.wifi_aide.standin.MacVendorServer;
import com.lixiangdong.wifimanagement.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The device page against the namespace of stubs/lan.sh and the MAC-vendor stand-in. */
public class DeviceScanTest extends WifiTestBase {
    /** The neighbours of stubs/lan.sh, and the maker each one shows once the vendor loop ran. */
    static final Map<String, String> NEIGHBOURS = new HashMap<>();

    static {
        NEIGHBOURS.put("192.168.43.1 D0:37:45:10:20:01", "TP-LINK");
        NEIGHBOURS.put("192.168.43.20 00:1B:63:11:22:33", "Apple");
        NEIGHBOURS.put("192.168.43.21 7C:89:56:44:55:66", "Samsung");
        NEIGHBOURS.put("192.168.43.22 A4:45:19:77:88:99", "Xiaomi");
        // Expected to stay without a maker once the vendor loop has run.
        NEIGHBOURS.put("192.168.43.23 0A:BC:DE:12:34:56", "");
    }

    private MacVendorServer vendors;

    @Before
    public void startVendorService() throws Exception {
        vendors = MacVendorServer.start();
    }

    @After
    public void stopVendorService() {
        vendors.stop();
    }

    /** The rows after the phone, as "IP MAC" to their maker. */
    private Map<String, String> neighbourRows() {
        Map<String, String> rows = new HashMap<>();
        // Starts at 1 to skip the phone's row; two rows with the same IP and MAC would collapse
        // into one key.
        for (int i = 1; i < list().getCount(); i++) {
            Mobile m = (Mobile) list().getItem(i);
            rows.put(m.getIp() + " " + m.getMac(), m.getType());
        }
        return rows;
    }

    private String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message joined by " / ", the form the assertions compare against.
        return shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
    }

    @Test
    public void devicePageListsPhoneAndNeighboursWithTheirMakers() throws Exception {
        startOnDevicePage();

        Mobile phone = (Mobile) list().getItem(0);
        assertEquals(Build.BRAND, phone.getType());
        assertEquals(PHONE_IP + " " + PHONE_MAC, phone.getIp() + " " + phone.getMac());
        // Rows for all neighbours exist at once, before their makers are known.
        assertEquals(NEIGHBOURS.keySet(), neighbourRows().keySet());
        // Six devices: the phone and the five neighbours.
        assertEquals("Scan OK / Devices : 6", dialogText());

        // Makers fill in afterwards; this polls for up to 10 s until every row shows its expected
        // one.
        waitFor(() -> NEIGHBOURS.equals(neighbourRows()), 10000);
        dropWifi();
    }

    @Test
    public void refreshProbesAndRebuildsTheList() throws Exception {
        startOnDevicePage();
        view(R.id.shuaxinBtn).performClick();
        // The button is animated while the refresh runs and has no animation once it has ended.
        assertTrue(view(R.id.shuaxinBtn).getAnimation() != null);

        waitFor(() -> dialogText().startsWith("Refresh OK"), 5000);
        assertEquals("Refresh OK / Devices : 6", dialogText());
        assertEquals(6, list().getCount());
        assertEquals(NEIGHBOURS.keySet(), neighbourRows().keySet());
        assertNull(view(R.id.shuaxinBtn).getAnimation());
        dropWifi();
    }

    @Test
    public void withoutWifiNoListIsBuilt() throws Exception {
        setNetwork(-1, null, null);
        start();
        activity.shebeiClick(view(R.id.shebei_bottom_image));
        assertEquals(activity.getString(R.string.wifi_not_connected), ShadowToast.getTextOfLatestToast());
        // Nothing is listed and no dialog appears, only the toast.
        assertEquals(0, list().getCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
