// Launcher, not a test (its name doesn't end in Test, so `mvn test` skips it): starts the app on a
// Robolectric phone inside the stand-in Wi-Fi LAN (stubs/lan.sh) with the stand-in servers up,
// keeps real and Robolectric time moving together, taps the given views, prints what the screen
// shows after each step and saves a screenshot. Run it explicitly, e.g.
//   mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
//       -Dtaps=shebei_bottom_image,shuaxinBtn -Dwait=4
// Settings (-D): ssid, bssid, taps (view id names, or a shown text for views without an id; a tap
// may give its own wait as name:seconds), wait (s after each tap), pace (speed-test stand-in,
// bytes/s), screenshot (PNG path).
package com.example.lichunyu.wifi_aide;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.lichunyu.wifi_aide.standin.MacVendorServer;
import com.example.lichunyu.wifi_aide.standin.SpeedTestServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics give real pixels for the screenshot; the qualifiers fix the screen at 360 by 640
 * dp at xhdpi, a 720 by 1280 px window.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher extends WifiTestBase {
    /**
     * Construction time, the zero for the seconds that show prints.
     */
    private final long launched = System.nanoTime();
    /**
     * Toasts already reported, so show prints a toast only when a new one has appeared.
     */
    private int toasts;
    private long rxAtBoot; // the phone's counter starts at 0 (the namespace's ones live on)

    @Test
    public void launch() throws Exception {
        String ssid = System.getProperty("ssid", "HomeWiFi");
        String bssid = System.getProperty("bssid", "02:1a:11:00:00:fe");
        String taps = System.getProperty("taps", "");
        double wait = Double.parseDouble(System.getProperty("wait", "3"));
        // The default of 2,500,000 bytes/s is 20 Mbps.
        long pace = Long.parseLong(System.getProperty("pace", "2500000"));
        File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png"));

        MacVendorServer vendors = MacVendorServer.start();
        SpeedTestServer speed = SpeedTestServer.start(pace);
        try {
            setNetwork(ConnectivityManager.TYPE_WIFI, ssid, bssid);
            // Frames come every 16 ms of the clock (by default each frame request moves it on).
            ShadowChoreographer.setPaused(true);
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
            // Snapshots the namespace's counter before launch and zeroes the phone's, so the app
            // starts at zero received bytes.
            rxAtBoot = rxBytes();
            ShadowTrafficStats.setTotalRxBytes(0);
            start();
            // Lets the app settle for three seconds before the first printout.
            run(3);
            show("start");
            for (String tap : taps.split(",")) {
                // A tap such as shuaxinBtn:6 splits into the name and its own wait of 6 s; the
                // empty default splits into one empty name, which is skipped.
                String[] parts = tap.trim().split(":");
                if (parts[0].isEmpty()) continue;
                int id = app.getResources().getIdentifier(parts[0], "id", app.getPackageName());
                // getIdentifier gives 0 when no id has this name, and the view is then looked up
                // by its shown text.
                View view = id != 0 ? activity.findViewById(id) : withText(activity.getWindow().getDecorView(), parts[0]);
                // Thrown before save, so no screenshot is written, but the finally block still
                // tears everything down.
                if (view == null) throw new IllegalArgumentException("no view " + parts[0]);
                view.performClick();
                run(parts.length > 1 ? Double.parseDouble(parts[1]) : wait);
                show(parts[0]);
            }
            save(screenshot);
        } finally {
            if (controller != null) { // the phone drops Wi-Fi: the app's vendor loop ends with it
                setNetwork(-1, null, null);
                broadcastNetworkState();
                // Half a second of looper time lets the app react to the broadcast before the
                // activity is destroyed.
                run(0.5);
                controller.pause().stop().destroy();
            }
            vendors.stop();
            speed.stop();
        }
    }

    /** The shown TextView with this text (for the settings rows, which have no ids). */
    private static View withText(View view, String text) {
        // Depth-first in child order: the view itself is checked before its children, and the
        // first match wins. contentEquals compares the text whatever CharSequence type holds it.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper for the given real time, moving Robolectric's clock along with it. */
    private void run(double seconds) throws Exception {
        // Times are in ms: run(0.5) gives a total of 500, and 0 seconds skips the loop.
        long start = System.nanoTime(), advanced = 0, total = (long) (seconds * 1000);
        while (advanced < total) {
            Thread.sleep(20);
            // The phone's counter is refreshed on every pass, so traffic shows up while the looper
            // runs.
            ShadowTrafficStats.setTotalRxBytes((int) (rxBytes() - rxAtBoot));
            // Real ms since start, capped at total, minus what the clock already moved: after a 21
            // ms first pass it moves 21 ms, and the last pass stops exactly at total.
            long elapsed = Math.min(total, (System.nanoTime() - start) / 1_000_000) - advanced;
            shadowOf(Looper.getMainLooper()).idleFor(elapsed, TimeUnit.MILLISECONDS);
            advanced += elapsed;
        }
    }

    /** Bytes received by all the namespace's interfaces (the phone system's traffic counter). */
    private static long rxBytes() throws IOException {
        long sum = 0;
        try (DirectoryStream<Path> interfaces = Files.newDirectoryStream(Paths.get("/sys/class/net"))) {
            for (Path counter : interfaces) {
                counter = counter.resolve("statistics/rx_bytes");
                // Interfaces without a statistics file are skipped; loopback is counted like any
                // other interface.
                if (Files.exists(counter)) sum += Long.parseLong(Files.readString(counter).trim());
            }
        }
        return sum;
    }

    /** Prints the screen's visible texts, the latest toast and dialog, and any activity started. */
    private void show(String step) {
        System.out.printf("== %s (%.1f s)%n", step, (System.nanoTime() - launched) / 1e9);
        List<String> lines = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), lines, null);
        for (String line : lines) System.out.println("  " + line);
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            // The latest dialog is printed even after it has closed, marked as closed.
            System.out.println("  dialog" + (dialog.isShowing() ? "" : " (closed)") + ": "
                    + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        // Robolectric removes the intent it returns, so each started activity is printed once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("  started: " + next.toUri(0));
    }

    /** Collects shown TextViews' texts; each row of a list (AdapterView) goes on one line. */
    private static void texts(View view, List<String> lines, StringBuilder row) {
        // A hidden view drops its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            // Outside a list row, each text gets its own line; inside one, the texts join with " |
            // ".
            if (row == null) lines.add(text);
            else row.append(row.length() == 0 ? "" : " | ").append(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Every direct child of a list starts a fresh row builder, and its whole subtree feeds
            // that one line; a row without text prints as a bare "[row] ".
            if (view instanceof AdapterView) {
                StringBuilder line = new StringBuilder();
                texts(child, lines, line);
                lines.add("[row] " + line);
            } else {
                texts(child, lines, row);
            }
        }
    }

    /** Draws the activity's window, and a dialog showing over it, into a PNG. */
    private void save(File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        while (root.isLayoutRequested()) run(0.02); // a text just changed: its layout comes next frame
        // The bitmap takes the root's laid-out size; the dialog has its own window, so root.draw
        // alone leaves it out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Dims the activity with translucent black under the dialog, as a shown dialog does.
            canvas.drawColor(0x99000000);
            // Centres the dialog window: a 720 px root and a 640 px dialog give an x offset of 40.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The absolute form has a parent even for a bare relative name, so a path such as
        // target/screenshot.png still gets its directory made.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }
}
