package com.example.lichunyu.wifi_aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.TextView;

import com.lixiangdong.wifimanagement.R;

import org.junit.Test;

public class WifiInfoPageTest extends WifiTestBase {

    @Test
    public void startShowsWifiInfoPage() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI, "HomeNet", "aa:bb:cc:dd:ee:ff");
        start();
        assertEquals(Build.BRAND + " " + Build.MODEL, this.<TextView>view(R.id.model_text).getText().toString());
        assertTrue(this.<TextView>view(R.id.wifi_xingxi).getText().toString().contains("HomeNet"));
        assertEquals("aa:bb:cc:dd:ee:ff", this.<TextView>view(R.id.wifi_yanma).getText().toString());
    }
}
