/*
 * Checks the bottom tabs and the settings rows after connectHomeWifi and start. Each tab shows
 * only its own page, title and lit icon. Rating opens a market app only when one resolves and
 * toasts otherwise. Feedback and survey start their activities, and the survey row hides once the
 * survey has run and the main activity restarts.
 */
package com.example.lichunyu.wifi_aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lafonapps.common.feedback.activity.FeedbackInputActivity;
import com.lafonapps.common.feedback.activity.WenJuanActivity;
import com.lixiangdong.wifimanagement.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsPageTest extends WifiTestBase {

    @Before
    public void startApp() throws Exception {
        connectHomeWifi();
        start();
    }

    private int shownIcon(int id) {
        // Reads which drawable resource the ImageView's current drawable was created from, so
        // icons compare by resource id.
        return shadowOf(this.<ImageView>view(id).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachTabShowsExactlyItsPage() throws Exception {
        int[] tabs = {R.id.wifi_bottom_image, R.id.shebei_bottom_image, R.id.WiFi_VM_image, R.id.set_image};
        int[] pages = {R.id.wifi_Layout, R.id.shebei_Layout, R.id.wifi_speed_layout, R.id.set_layout};
        int[] titles = {R.string.wifi_aide_xinxi, R.string.wifiAide_device_search, R.string.wifi_vm, R.string.set_up};
        int[] light = {R.drawable.ic_internet_light, R.drawable.ic_equipment_light, R.drawable.ic_speed_light,
                R.drawable.ic_set_light};
        int[] plain = {R.drawable.ic_internet, R.drawable.ic_equipment, R.drawable.ic_speed, R.drawable.ic_set};
        // Goes from the last tab to the first, so each click after the first leaves a different
        // page.
        for (int t = 3; t >= 0; t--) {
            view(tabs[t]).performClick();
            assertEquals(activity.getString(titles[t]), text(R.id.topText));
            for (int p = 0; p < 4; p++) {
                // Exactly the clicked tab's page is shown; the others are GONE, not just
                // invisible.
                assertEquals(p == t ? View.VISIBLE : View.GONE, view(pages[p]).getVisibility());
                // Only the selected tab uses its light icon.
                assertEquals(p == t ? light[p] : plain[p], shownIcon(tabs[p]));
            }
            // The refresh button shows only on the device tab, index 1.
            assertEquals(t == 1 ? View.VISIBLE : View.GONE, view(R.id.shuaxinBtn).getVisibility());
        }
        // The device tab started the vendor loop; a Wi-Fi drop ends it.
        dropWifi();
    }

    @Test
    public void rateOpensTheMarketOrToasts() {
        // No activity resolves the market intent yet, so there is a toast and nothing is started.
        activity.pingfenClick(null);
        assertEquals(activity.getString(R.string.toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "com.xiaomi.market";
        market.activityInfo.name = "Market";
        // Registers an app for a market details intent; the id in that intent differs from the one
        // the launched intent carries.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent().setData(Uri.parse("market://details?id=android.browser")), market);
        activity.pingfenClick(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The launched intent asks for the app's own details page and is pinned to the package
        // that resolved.
        assertEquals("market://details?id=com.lixiangdong.wifimanagement", intent.getDataString());
        assertEquals("com.xiaomi.market", intent.getPackage());
    }

    @Test
    public void feedbackOpensTheFeedbackScreen() {
        activity.yijianClick(null);
        assertEquals(new ComponentName(activity, FeedbackInputActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void surveyOpensAndIsHiddenOnceShown() {
        view(R.id.wenjuanLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, WenJuanActivity.class), intent.getComponent());
        assertEquals("https://www.wenjuan.in/s/2Mv2mue/", intent.getStringExtra("url"));
        assertEquals(View.VISIBLE, view(R.id.wenjuanLayout).getVisibility());

        // Runs the survey activity with the intent it was sent, then takes the main activity
        // through stop and restart, after which the row and its red mark are found hidden.
        Robolectric.buildActivity(WenJuanActivity.class, intent).setup();
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, view(R.id.wenjuanLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.redImage).getVisibility());
    }
}
