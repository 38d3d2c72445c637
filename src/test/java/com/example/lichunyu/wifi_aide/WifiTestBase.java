/*
 * Base for the Robolectric tests of MainActivity: sets the phone's active network and Wi-Fi
 * connection through shadows, sends the Wi-Fi state broadcast, starts the activity and offers
 * helpers to read views and to wait. A test sets a network first, then calls start() or
 * startOnDevicePage(), which fill controller and activity; the view helpers read those fields.
 * Main-looper work runs only when idle(), a wait helper or the test moves the looper, while other
 * threads run in real time, so the wait helpers sleep before they idle.
 */
package com.example.lichunyu.wifi_aide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lixiangdong.wifimanagement.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone system's part: Wi-Fi state through Robolectric's shadows and the broadcasts the
 * system sends. The phone's Wi-Fi address is wlan0's in the namespace of stubs/lan.sh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WifiTestBase {
    /**
     * setNetwork gives this as the address of every Wi-Fi connection it sets.
     */
    static final String PHONE_IP = "192.168.43.100";
    static final String PHONE_MAC = "02:1a:11:00:00:01";

    protected Application app;
    /**
     * Set by start() and null until then, so view, text and list need start() first.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void grantLocation() {
        // Runs before each test, so the app holds both location permissions when it starts and can
        // ask for location updates.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Sets the active network (TYPE_WIFI, TYPE_MOBILE, or -1 for none) and the Wi-Fi connection. */
    protected void setNetwork(int type, String ssid, String bssid) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; any other type gives a connected, available
        // network of that type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // A fresh WifiInfo replaces the last one on every call, so a mobile or absent network also
        // clears the old SSID, BSSID and address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (type == ConnectivityManager.TYPE_WIFI) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            // getByName parses an IP literal without a lookup; the throws clause covers its
            // declared UnknownHostException.
            shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Connects the phone to the tests' Wi-Fi network, HomeNet. */
    protected void connectHomeWifi() throws Exception {
        // startShowsWifiInfoPage expects this BSSID as wifi_yanma.
        setNetwork(ConnectivityManager.TYPE_WIFI, "HomeNet", "aa:bb:cc:dd:ee:ff");
    }

    /** On HomeNet, starts MainActivity, lets the first probe finish and opens the device page. */
    protected void startOnDevicePage() throws Exception {
        connectHomeWifi();
        start();
        // The probe must finish before the page opens, because callers read its device list right
        // after.
        waitForProbe();
        // Calls the click handler directly with its view instead of performing a click.
        activity.shebeiClick(view(R.id.shebei_bottom_image));
    }

    /** Starts MainActivity as the launcher does, with the network state already broadcast (sticky). */
    protected MainActivity start() {
        // Sent before setup() so that a receiver registered while the activity is created or
        // resumed gets it at once, as sticky broadcasts are handed over when a receiver registers.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // setup() takes the activity from create through resume and makes it visible; idle() then
        // runs what those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void broadcastNetworkState() {
        // Not sticky: only receivers registered at this moment get it, and idle() delivers it
        // before returning.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
    }

    protected static void idle() {
        // Runs the main-looper tasks due now without moving the looper's clock; delayed tasks wait
        // for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, in real time (background threads run). */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is checked before the deadline each round, so one that is already true
        // returns without sleeping; each round sleeps 50 ms and idles, so the timeout can overrun
        // by about one round.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            idle();
        }
    }

    /** The initial probe (stubs/lan.sh's wlan0, a /24) takes a moment on the Timer thread. */
    protected static void waitForProbe() throws InterruptedException {
        // A fixed wait, not a check: anything the probe has not posted within 1500 ms is missing
        // for the asserts that follow, and idle() then runs what it did post.
        Thread.sleep(1500);
        idle();
    }

    protected ListAdapter list() {
        return this.<ListView>view(R.id.list_item).getAdapter();
    }

    /** The vendor loop runs while scanning is true; a Wi-Fi drop ends it and clears the list. */
    protected void dropWifi() throws Exception {
        // Type -1 leaves no active network and an empty WifiInfo.
        setNetwork(-1, null, null);
        broadcastNetworkState();
        // The list must be empty as soon as the broadcast is handled, before any real-time wait.
        assertEquals(0, list().getCount());
        // Gives threads outside the main looper real time to act on the drop before the test goes
        // on.
        Thread.sleep(300);
    }

    protected String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    protected <T extends View> T view(int id) {
        // T is inferred from the call site, so asking for the wrong view type throws
        // ClassCastException where the result is used.
        return activity.findViewById(id);
    }
}
