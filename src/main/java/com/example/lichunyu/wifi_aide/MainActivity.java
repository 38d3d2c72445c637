/*
 * Runs a four-page Wi-Fi helper screen: live receive throughput, a list of devices on the same
 * network with vendor names, a two-phase download and upload speed test, and settings. onCreate
 * wires the views, starts a 500 ms traffic poller and a device probe, and requests a location
 * whose first fix loads the speed-test servers and sorts them. The speed test chains
 * startDownloadTest, onDownloadProgress, startUploadTest and the shared socket's error listener,
 * and all of them steer the same dial, sector image and blinking labels. A Wi-Fi broadcast
 * receiver and the scanning, wifiConnected and pending flags keep the background vendor thread and
 * the test UI in step when the connection drops or the network name changes.
 */
package com.example.lichunyu.wifi_aide;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dou361.dialogui.DialogUIUtils;
import com.dou361.dialogui.listener.DialogUIListener;
import com.lafonapps.common.BaseActivity;
import com.lafonapps.common.feedback.activity.FeedbackInputActivity;
import com.lafonapps.common.feedback.activity.WenJuanActivity;
import com.lixiangdong.wifimanagement.R;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.IRepeatListener;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.view.animation.Animation.RELATIVE_TO_SELF;

/**
 * Speed-test callbacks, the vendor lookup thread, the probe callback and the location listener all
 * read and write the fields below. Changes they make to views go through runOnUiThread.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    static int scanCount = 0;
    static int vendorScanCount = 0;

    private WifiProbeManager probeManager;
    private Timer scanTimer;
    private LinearLayout mainLayout;
    private TextView topText;//标题
    private RelativeLayout wifiLayout;//wifi布局
    private ImageView wifiBottomImage;//wifi 底部图表
    private TextView downloadText;//下载速度文字

    /**
     * Requested together in onCreate, but only when fine location has not been granted yet.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private RelativeLayout deviceLayout;//扫描设备布局
    private ImageView deviceBottomImage;//扫描设备底部图表
    private ImageView refreshImage;//刷新图表
    private ImageView  vmImage;//wifi测速图表
    private TextView uploadText;//上传速度文字
    private ImageView roundMobileImage;//wifi测速图表
    private ImageView sectorImage;//扇形图表
    private DashboarsView dashboard;//仪表盘图表
    private ImageView dashboardBackImage;//仪表盘图表，用于得到宽度
    private LinearLayout setLayout;//设置布局
    private ConstraintLayout speedLayout;//wifi测速布局
    private ImageView setImage;//设置图表
    private ImageView redImage;

    private RelativeLayout wenjuanLayout;//问卷
    private TextView wifiInfoText;//Wi-Fi信息
    private TextView wifiBssidText;//mac值
    //wifi模块
    private double lastRxBytes = 0;
    private double rxSpeed = 0;

    /**
     * An empty value means the previous receiver event saw no Wi-Fi. That suppresses the
     * network-change rescan on the first connected event.
     */
    private String lastSsid ="";
    /**
     * True when the device page should rebuild its list on the next visit. shebeiClick clears it
     * after building, and scanMacList sets it again after a probe that was not a manual refresh.
     */
    private boolean shouldScan = true;


    //网络速度
    private Handler handler;
    private TextView wifiText;
    private TextView wifiTextKb;
    private List<Mobile> devices= new ArrayList<>();
    private MobileAdapter mobileAdapter;
    private int scanIndex = 1;
    /**
     * Set by shuaxinClick and read by the probe callback in scanMacList, which then calls
     * refreshDevices; refreshDevices clears it again.
     */
    private boolean refreshRequested = false;
    /**
     * The background loop that looks up vendor names. refreshDevices starts a new one only when
     * this one is null or has finished.
     */
    private Thread vendorThread = null;
    /**
     * Loop condition of the vendor thread. Setting it to false lets the thread exit after its
     * current pass over the list.
     */
    private boolean scanning = true;
    private int timeoutMs = 30000;// 自定义超时时间
    List<String> macList = new ArrayList<>();
    /**
     * Edge flags for the receiver. Each connected or disconnected block runs once per transition
     * rather than on every RSSI broadcast.
     */
    private boolean wasConnected = false;
    private boolean wasDisconnected = false;
    /**
     * Which speed label is blinking. They tell the reset paths which blink to stop.
     */
    private boolean downloadPending = false;
    private boolean uploadPending = false;

    /**
     * Cleared by the receiver on disconnect. startDownloadTest then picks no URL, and the start
     * button stays disabled until Wi-Fi returns.
     */
    private boolean wifiConnected = true;

    //定位
    private LocationManager locationManager;
    private String locationProvider;


    //wifi速度模块
    private RelativeLayout startButton= null;
    private double currentSpeed= 0.0d;
    private DecimalFormat decimalFormat= new DecimalFormat("#.##");
    private boolean uploadTest= false;
    private boolean testRunning = false;
    /**
     * Current rotation of sectorImage, in degrees, always one of the steps 0, 33.75, 67.5 …
     * 236.25. The upload phase reuses it for the same image. uploadAngle tracks roundMobileImage.
     */
    private float downloadAngle = 0;
    private float uploadAngle =0;

    /**
     * Index into the sorted serverList, shared by both test phases. onError advances it to retry
     * the download on the next server.
     */
    private int serverIndex = 0;
    private List<UrlAddress> serverList = new ArrayList<>();
    /**
     * Both stay 0 until a location fix arrives, so distances computed before then are measured
     * from the 0,0 point.
     */
    private double latitude = 0;
    private double longitude = 0;
    private TextView startText;

    private SpeedTestSocket speedTestSocket;

    private LinearLayout bannerContainer;

    public static String getWifiIp(Context context) {
        //获取wifi服务
        WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        //判断wifi是否开启
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = intToIp(ipAddress);
        return ip;
    }

    /**
     * Reads in 4096-char chunks until read returns -1. A chunk of 0 chars is appended as nothing
     * and the loop goes on.
     */
    public static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int cnt = 0;
        while ((cnt = rd.read(buf)) >= 0) {
            sb.append(buf, 0, cnt);
        }
        return sb.toString();
    }

    /**
     * Reads the whole file into a String. The reader is closed only when readAll returns normally.
     */
    public static String readFile(String path) throws IOException {
        FileReader reader = new FileReader(path);
        String result = readAll(reader);
        reader.close();
        return result;
    }

    /**
     * 实例化位置监听器，实现回调方法
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }
        @Override
        public void onProviderEnabled(String s) {

        }
        @Override
        public void onProviderDisabled(String s) {

        }
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }
    };

    /**
     * 根据传递过来的location对象，更新位置信息
     * @param location
     */
    private void updateLocation(Location location){
        //获取纬度
        latitude = location.getLatitude();
        //获取经度
        longitude = location.getLongitude();
        Log.v("currentLat = ",latitude+"currentLon"+longitude);
        // Server distances depend on the latitude and longitude just stored, so the list is built
        // here. Removing the listener right after keeps later fixes from appending the servers a
        // second time.
        loadSpeedTestServers();
        //停止位置监听器
        if(locationManager != null){
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * 字符变闪烁的动画
     * @param targetText
     */
    private void startBlink(View targetText) {
        if (targetText != null) {
            // Alpha swings between 1 and 0.4 over 600 ms and reverses forever, so one dim-and-back
            // cycle takes 1.2 s. It runs until stopBlink clears the view's animation.
            Animation blinkAnimation = new AlphaAnimation(1f, 0.4f);//闪烁频率
            blinkAnimation.setDuration(600);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            targetText.startAnimation(blinkAnimation);
        }
    }
    /**
     * 停止文本闪烁的动画
     * @param targetText
     */
    private void stopBlink(View targetText) {
        if (targetText != null) {
            targetText.clearAnimation();
        }
    }

    public static boolean hasMarketApp(Context ctx) {
        Intent localIntent = new Intent();
        localIntent.setData(Uri.parse("market://details?id=android.browser"));
        List<ResolveInfo> infolist = ctx.getPackageManager()
                .queryIntentActivities(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return !(infolist.size() == 0);
    }

    // 获取手机Wifi的Ip
    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }
    //网络状况检测
    private boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean available;
        // With no active network, getActiveNetworkInfo returns null and the result is false.
        // Otherwise it uses the network's own isAvailable flag.
        if(cm.getActiveNetworkInfo() != null){
            available = cm.getActiveNetworkInfo().isAvailable();}
        else {
        available = false;
    }
        return available ;
    }


    /**
     * Appends one Mobile per usable line of the kernel ARP table and does not clear the list
     * first. Callers clear it, or add the phone's own entry at index 0 before calling.
     */
    private void loadArpDevices(){
        BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/net/arp"));
                if (reader != null) {
                    // Skips the column header line.
                    reader.readLine();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // The IP address is the text before the first space in an ARP line.
                        String ip = line.substring(0, line.indexOf(" "));//获取IP地址
                        // Takes the first colon-separated run of two to six one- or two-digit hex
                        // groups as the MAC. Lines without one are skipped.
                        Pattern pattern = Pattern.compile("((([0-9,A-F,a-f]{1,2}:){1,5})[0-9,A-F,a-f]{1,2})");
                        Matcher matcher = pattern.matcher(line);
                        if (!matcher.find()) continue;
                        String mac = matcher.group(1);
                        // Incomplete ARP entries carry an all-zero MAC and are not real
                        // neighbours.
                        if (mac.equals("00:00:00:00:00:00")) continue;//ip的mac地址为0直接跳过该记录。
                        // The MAC is upper-cased with a fixed locale so that lookups and display
                        // do not depend on the device language.
                        IP_MAC ipMac = new IP_MAC(ip, mac.toUpperCase(Locale.US));
                        Mobile mobile = new Mobile("",ipMac.ip,ipMac.mac);
                        devices.add(mobile);
                    }
                    reader.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }


    /**
     * Builds serverList from the bundled XML resource. Each server gets its distance from the
     * current location computed before insertion. A parse error stops reading, and the entries
     * read so far are kept.
     */
    private void loadSpeedTestServers() {
        try {
            XmlResourceParser parser = getResources().getXml(R.xml.speedtest_servers);
            parser.next();
            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                // Attributes are read by position: index 0 is the server URL used as the name, 1
                // is latitude and 2 is longitude.
                if (eventType == XmlResourceParser.START_TAG && parser.getName().equals("server")) {
                    UrlAddress server = new UrlAddress();
                    Double lat = Double.valueOf(parser.getAttributeValue(1));//纬度
                    Double lng = Double.valueOf(parser.getAttributeValue(2));//经度
                    double distance = distance(lat, lng, latitude, longitude);//计算距离
                    server.setName(parser.getAttributeValue(0));
                    server.setLatitude(lat);
                    server.setLongitude(lng);
                    server.setDistance(distance);
                    serverList.add(server);
                }
                parser.next();
                eventType = parser.getEventType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 给服务器列表排序
        Collections.sort(serverList);
        // serverList has just been sorted by UrlAddress's own ordering. Both test phases then use
        // the entry at serverIndex, which starts at 0.
        Log.v("mUrlAddress",serverList.get(0).getDistance()+"--"+serverList.get(1).getDistance()+"--"+serverList.get(2).getDistance()+"--"+serverList.get(3).getDistance()+"--"+serverList.get(4).getDistance());
    }

    private void startWifiScan(){
        // Each call ends the previous Timer's thread and creates a new Timer whose thread runs one
        // probe after 1 ms.
        if (scanTimer != null){
            scanTimer.cancel();
        }
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanMacList();
            }
        },1);
    }

    /**
     * Asks WifiProbeManager to probe. When it answers, the device list is emptied on the main
     * thread, and either a pending manual refresh rebuilds it at once or shouldScan is set so the
     * next visit to the device page rebuilds it.
     */
    private void scanMacList(){
        probeManager.startScan(new WifiProbeManager.MacListListener() {
            @Override
            public void onMacList(List<String> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devices.clear();
                        mobileAdapter.notifyDataSetChanged();
                    }
                });
                // refreshDevices must run on the main thread because it shows a dialog and
                // notifies the adapter.
                if (refreshRequested) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDevices();
                        }
                    });
                } else {
                    shouldScan = true;
                }
            }
        });
    }
    public void adsClick(View view){

    }
    /**
     * Great-circle distance in metres by the spherical law of cosines, with an Earth radius of
     * 6,371,000 m. Identical points give acos(1) = 0. Two equator points one degree of longitude
     * apart give 6371000 × π/180 ≈ 111,195 m.
     */
    public double distance(double cur_lat, double cur_lng, double lat, double lng) {
        double pi180 = Math.PI / 180;
        cur_lat = cur_lat * pi180;
        cur_lng = cur_lng * pi180;
        lat *= pi180;
        lng *= pi180;
        return 6371000D * Math.acos(Math.cos(cur_lat) * Math.cos(lat) * Math.cos(lng - cur_lng) + Math.sin(cur_lat) * Math.sin(lat));
    }

    /**
     * Chooses the download URL on a new thread and starts a repeated download on the shared
     * socket. Reports go to onDownloadProgress, and completion chains into startUploadTest.
     */
    public void startDownloadTest() { // 下载测试,这是一个线程
        final String[] url = new String[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // When Wi-Fi is marked disconnected, url stays null and no download starts.
                if (wifiConnected){
                    if (serverList.size() <= 0) {
                        url[0] = "http://speedtest11.amx.com.pe/speedtest/random4000x4000.jpg";
                    }
                    else {
                        // 进入服务器列表里面
                        String downloadGetUrl = serverList.get(serverIndex).getName();
                        if (downloadGetUrl.length() <= 0){
                            url[0] = "http://speedtest11.amx.com.pe/speedtest/random4000x4000.jpg";
                        }else{
                            // Server names are upload URLs. The text from "upload" onward is
                            // replaced by the image file name, so ".../speedtest/upload.php"
                            // becomes ".../speedtest/random4000x4000.jpg". A non-empty name
                            // without "upload" leaves url null, and nothing starts.
                            int uploadIndex = downloadGetUrl.indexOf("upload");
                            if (downloadGetUrl.contains("upload")){
                                String subStr = downloadGetUrl.substring(0,uploadIndex);
                                String jpgStr = "random4000x4000.jpg";

                                url[0] = subStr + jpgStr;
                            }
                        }
                    }
                }
                if (url[0] != null){
                    // The repeat window is timeoutMs (30,000 ms), and a report arrives every 50
                    // ms.
                    speedTestSocket.startDownloadRepeat(url[0], timeoutMs, 50 ,new IRepeatListener() {
                        @Override
                        public void onCompletion(SpeedTestReport speedTestReport) {
                            Log.v("ddddddddd","完成");
                            // Runs on the library's callback thread. startUploadTest switches to
                            // the UI thread itself for the view changes.
                            startUploadTest();
                        }
                        @Override
                        public void onReport(SpeedTestReport report) {
                                    onDownloadProgress(report);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Handles one download report. It shows the rate in Mbps, turns that rate into a dial angle
     * with a piecewise scale, snaps the sector image to the matching 33.75° step, and passes the
     * raw angle to the dashboard.
     */
    public void onDownloadProgress(SpeedTestReport report){
        // Marks that the download has produced data. From here until startUploadTest clears it,
        // onError retries on the next server instead of resetting.
        uploadTest = true;
        NumberFormat fmt = NumberFormat.getNumberInstance();
        fmt.setMaximumFractionDigits(2);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double downloadspeed;
                // The report is in bit/s. Dividing by 1,000,000 gives Mbps, so 4,500,000 bit/s
                // shows as "4.5 Mbps".
                double bit = report.getTransferRateBit().doubleValue(); //单位："bit/s"
                downloadspeed = bit / 1000000.0; //单位：Mb/s
                downloadText.setText(fmt.format(downloadspeed) + " Mbps");
                Log.v("report = ",report.getTransferRateBit()+"");
                startText.setText(R.string.test_down);

                double angle;
                // Each speed band covers 12.5° of angle: 0–3 → 0–37.5, 3–5 → 37.5–50, 5–10 →
                // 50–62.5, 10–20 → 62.5–75, 20–50 → 75–87.5, 50–100 → 87.5–100. For example, 4.5
                // Mbps gives 37.5 + 1.5 × 6.25 = 46.875.
                if (downloadspeed <=3){
                    angle = 12.5 * downloadspeed;
                }else if(downloadspeed > 3 && downloadspeed <=5){
                    angle = 37.5 + (downloadspeed - 3) * 6.25;
                }else if(downloadspeed > 5 && downloadspeed <=10){
                    angle = 50 + (downloadspeed - 5)*2.5;
                }else if(downloadspeed > 10 && downloadspeed <=20){
                    angle = 62.5 + (downloadspeed-10)*1.25;
                }else if(downloadspeed > 20 && downloadspeed <=50){
                    angle = 75 + (downloadspeed-20)*(25/60.0);
                }else if(downloadspeed > 50 && downloadspeed <=100){
                    angle = 87.5 + (downloadspeed-50)*(25/100.0);
                }else{
                    // Any speed above 100 Mbps jumps to 270, which lands in the last sector step.
                    angle = 270;
                }
                // Every 12.5° band of angle maps to a fixed sector rotation that is a multiple of
                // 33.75°. For example, 46.875 falls in 37.5–50 and rotates the sector to 101.25°,
                // starting from the previous step so that the 200 ms animation continues smoothly.
                if(angle<12.5){
                    if (downloadAngle!=0) {
                        // Below 12.5 the sector always animates back from the first step, 33.75, to 0.
                        RotateAnimation rotateAnimation = new RotateAnimation(33.75f, 0, RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 0;
                    }
                }else if(angle>=12.5 && angle <25){
                    if (downloadAngle != 33){
                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 33.75f , RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 33.75f;
                    }
                }
                else if(angle>=25 && angle <37.5){
                    if (downloadAngle != 67){
                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 67.5f , RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 67.5f;
                    }
                }else if(angle>=37.5 && angle < 50){
                    if (downloadAngle != 101){
                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 101.25f , RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 101.25f;
                    }
                }else if(angle >=50&&angle<62.5){
                    if (downloadAngle != 135){
                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 135 , RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 135;
                    }
                }else if (angle>=62.5 && angle<75){
                    if (downloadAngle != 168){
                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 168.75f , RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 168.75f;
                    }
                }else if (angle>=75 && angle<87.5){
                    if (downloadAngle != 202){
                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 202.5f , RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 202.5f;
                    }
                }
                else{
                    if (downloadAngle != 236){
                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 236.25f , RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 236.25f;
                    }
                }
                // The dashboard receives the unsnapped angle, so the needle moves continuously
                // while the sector jumps in steps.
                dashboard.setAnimator((float)angle);
            }
        });
    }

    /**
     * Callback for lookupVendor. It is called on the thread that ran the lookup, and only when a
     * vendor name was parsed.
     */
    public interface OnResult {
        public void onResult(String vendor);
    }

    // 扫描网络设备的名字
    public void lookupVendor(String mac, final OnResult r) {
        // Queries a MAC-vendor web service for the given address. It blocks the calling thread on
        // the HTTP call, so it is only called from the vendor thread.
        try {
            final String url = "http://api.macvendors.com/" + mac;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            String responseData = response.body().string();
                if (responseData.length() > 0) {
                    // Keeps the text before the first space and drops commas, so "Example Corp,
                    // Inc." yields "Example". A reply that is empty or has no space gives no
                    // callback.
                    if (responseData.contains(" ")){
                        int space = responseData.indexOf(" ");
                        String vendor = responseData.substring(0,space);
                        String responsealter =  vendor.replaceAll(",", "");
                        Log.v("response.replaceall",responsealter);

                        if (r != null) {
                            r.onResult(responsealter);
                        }
                    }

                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }

    /**
     * Begins the upload phase. It is called from the download completion callback, not from the
     * main thread. The view reset is posted to the UI thread, while the upload itself starts right
     * away on the caller's thread.
     */
    public void startUploadTest() { // 上传测试
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same animation object runs on two views, and both return to 0°. uploadAngle
                // is then set to match.
                RotateAnimation animation  = new RotateAnimation(uploadAngle , 0, RELATIVE_TO_SELF, 0.5f, RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(200);
                animation.setFillAfter(true);
                roundMobileImage.startAnimation(animation);
                zhizhengImage.startAnimation(animation);
                uploadAngle = 0;
                stopBlink(downloadText);
                startBlink(uploadText);
                downloadPending = false;
                uploadPending = true;
            }
        });
        // Ends the download window that onError checks, so upload errors take the reset branch.
        uploadTest = false;
        NumberFormat fmt = NumberFormat.getNumberInstance();
        fmt.setMaximumFractionDigits(2);
        String url;
        // -----------------服务器列表用法----------------------
        if(serverList.size()!=0){
            // The upload uses the server name unchanged, which is the upload URL that the download
            // phase rewrote.
            url = serverList.get(serverIndex).getName();
        }else{
            url = "http://speedtest11.amx.com.pe/speedtest/upload.php";
        }
        // Uploads a 1 MiB payload (1024 × 1024 bytes) repeatedly within the same 30 s window, with
        // a report every 50 ms.
        speedTestSocket.startUploadRepeat(url, timeoutMs ,50,1024*1024,
                new IRepeatListener() {
                    @Override
                    public void onCompletion(SpeedTestReport speedTestReport) {
                        // After upload ends, the screen is put back in its idle state: dial and
                        // sector at 0, upload blink stopped, screen-on flag cleared and the start
                        // button enabled again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dashboard.setAnimator(0);
                                startText.setText(R.string.wifiAide_retesting);
                                stopBlink(uploadText);
                                uploadPending = false;
                                if(!scanning){
                                    scanning = true;
                                }
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                startButton.setEnabled(true);
                                RotateAnimation animation0  = new RotateAnimation(downloadAngle , 0, RELATIVE_TO_SELF, 0.5f, RELATIVE_TO_SELF, 0.5f);
                                animation0.setDuration(200);
                                animation0.setFillAfter(true);
                                sectorImage.startAnimation(animation0);
                                downloadAngle = 0;

                                RotateAnimation animation  = new RotateAnimation(uploadAngle , 0, RELATIVE_TO_SELF, 0.5f, RELATIVE_TO_SELF, 0.5f);
                                animation.setDuration(200);
                                animation.setFillAfter(true);
                                roundMobileImage.startAnimation(animation);
                                zhizhengImage.startAnimation(animation0);
                                uploadAngle = 0;
                            }
                        });

                    }

                    @Override
                    public void onReport(SpeedTestReport report) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Zeroes the dashboard before each new angle. That reset is what
                                // separates the upload readings from the last download reading on
                                // the needle.
                                dashboard.setAnimator(0);
                                Log.v("SpeedTestReport", "正在上传数据" + report.getTransferRateBit() + " bit/s");
                                double uploadspeed = report.getTransferRateBit().doubleValue() / 1E6D; //单位：Mb/s
                                uploadText.setText(fmt.format(uploadspeed) + " Mbps");
                                startText.setText(R.string.test_up);
                                double angle;
                                // Same piecewise scale as the download. For example, 15 Mbps gives
                                // 62.5 + 5 × 1.25 = 68.75, which selects the 168.75° sector step.
                                if (uploadspeed <=3){
                                    angle = 12.5 * uploadspeed;
                                }else if(uploadspeed > 3 && uploadspeed <=5){
                                    angle = 37.5 + (uploadspeed - 3) * 6.25;
                                }else if(uploadspeed > 5 && uploadspeed <=10){
                                    angle = 50 + (uploadspeed - 5)*2.5;
                                }else if(uploadspeed > 10 && uploadspeed <=20){
                                    angle = 62.5 + (uploadspeed-10)*1.25;
                                }else if(uploadspeed > 20 && uploadspeed <=50){
                                    angle = 75 + (uploadspeed-20)*(25/60.0);
                                }else if(uploadspeed > 50 && uploadspeed <=100){
                                    angle = 87.5 + (uploadspeed-50)*(25/100.0);
                                }else{
                                    angle = 270;
                                }

                                // The upload shares sectorImage, so downloadAngle keeps holding
                                // its current step during this phase too.
                                if(angle<12.5){
                                    if (downloadAngle!=0) {
                                        RotateAnimation rotateAnimation = new RotateAnimation(33.75f, 0, RELATIVE_TO_SELF, 0.5f,
                                                RELATIVE_TO_SELF, 0.5f);
                                        rotateAnimation.setDuration(200);
                                        rotateAnimation.setFillAfter(true);
                                        sectorImage.startAnimation(rotateAnimation);
                                        downloadAngle = 0;
                                    }
                                }else if(angle>=12.5 && angle <25){
                                    if (downloadAngle != 33){
                                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 33.75f , RELATIVE_TO_SELF, 0.5f,
                                                RELATIVE_TO_SELF, 0.5f);
                                        rotateAnimation.setDuration(200);
                                        rotateAnimation.setFillAfter(true);
                                        sectorImage.startAnimation(rotateAnimation);
                                        downloadAngle = 33.75f;
                                    }
                                }
                                else if(angle>=25 && angle <37.5){
                                    if (downloadAngle != 67){
                                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 67.5f , RELATIVE_TO_SELF, 0.5f,
                                                RELATIVE_TO_SELF, 0.5f);
                                        rotateAnimation.setDuration(200);
                                        rotateAnimation.setFillAfter(true);
                                        sectorImage.startAnimation(rotateAnimation);
                                        downloadAngle = 67.5f;
                                    }
                                }else if(angle>=37.5 && angle < 50){
                                    if (downloadAngle != 101){
                                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 101.25f , RELATIVE_TO_SELF, 0.5f,
                                                RELATIVE_TO_SELF, 0.5f);
                                        rotateAnimation.setDuration(200);
                                        rotateAnimation.setFillAfter(true);
                                        sectorImage.startAnimation(rotateAnimation);
                                        downloadAngle = 101.25f;
                                    }
                                }else if(angle >=50&&angle<62.5){
                                    if (downloadAngle != 135){
                                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 135 , RELATIVE_TO_SELF, 0.5f,
                                                RELATIVE_TO_SELF, 0.5f);
                                        rotateAnimation.setDuration(200);
                                        rotateAnimation.setFillAfter(true);
                                        sectorImage.startAnimation(rotateAnimation);
                                        downloadAngle = 135;
                                    }
                                }else if (angle>=62.5 && angle<75){
                                    if (downloadAngle != 168){
                                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 168.75f , RELATIVE_TO_SELF, 0.5f,
                                                RELATIVE_TO_SELF, 0.5f);
                                        rotateAnimation.setDuration(200);
                                        rotateAnimation.setFillAfter(true);
                                        sectorImage.startAnimation(rotateAnimation);
                                        downloadAngle = 168.75f;
                                    }
                                }else if (angle>=75 && angle<87.5){
                                    if (downloadAngle != 202){
                                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 202.5f , RELATIVE_TO_SELF, 0.5f,
                                                RELATIVE_TO_SELF, 0.5f);
                                        rotateAnimation.setDuration(200);
                                        rotateAnimation.setFillAfter(true);
                                        sectorImage.startAnimation(rotateAnimation);
                                        downloadAngle = 202.5f;
                                    }
                                }
                                else{
                                    if (downloadAngle != 236){
                                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle, 236.25f , RELATIVE_TO_SELF, 0.5f,
                                                RELATIVE_TO_SELF, 0.5f);
                                        rotateAnimation.setDuration(200);
                                        rotateAnimation.setFillAfter(true);
                                        sectorImage.startAnimation(rotateAnimation);
                                        downloadAngle = 236.25f;
                                    }
                                }
                                dashboard.setAnimator((float) angle);
                            }
                        });
                    }
                });
    }
    /**
     * The pointer image. It is reset together with roundMobileImage when the upload starts and
     * when it ends.
     */
    private ImageView zhizhengImage;

    public void updateTraffic(){
        // The count is compared with the value from the previous call, every 500 ms, so the
        // difference is doubled to give bytes per second. A rate of 1024 or more is shown in KB,
        // so 1024 bytes in 500 ms shows "2" with the KB/s label. When nothing changed, "0" is
        // shown and the unit label stays as it was.
        double rxBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getMobileRxBytes();
        if(lastRxBytes != rxBytes){
            rxSpeed = (rxBytes - lastRxBytes) * 2;
            if(rxSpeed >= 1024){
                rxSpeed /=1024;
                wifiTextKb.setText(" KB/s");
            }else{
                wifiTextKb.setText(" B/s");
            }
            lastRxBytes = rxBytes;

            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(2);
            wifiText.setText(nf.format(rxSpeed));
        }
        else {
            wifiText.setText("0");
        }
    }

    /**
     * True only when an active network exists and it is of the Wi-Fi type. A connection over
     * mobile data returns false.
     */
    public boolean isWifiConnected(Context context){
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        } else {
            return true;
        }
    }



    /**
     * Last BSSID read by the receiver and shown in wifiBssidText on every broadcast.
     */
    private String bssid;
    /**
     * Lets onDestroy unregister only when onStop has left the receiver registered.
     */
    private boolean receiverRegistered = false;

    //检测wifi状态的广播类
    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        // Runs for RSSI, connection and Wi-Fi state broadcasts. It updates the SSID and BSSID
        // labels every time, and the flag-guarded blocks handle connect and disconnect transitions
        // once each.
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo info = wifiManager.getConnectionInfo();

            //判断当前是否连接wifi
            if(isWifiConnected(MainActivity.this)){
                // Re-arms the disconnect block so that the next loss of Wi-Fi is handled again.
                wasDisconnected = false;
                // First connected event after a disconnect. It restarts the probe, allows the
                // vendor loop again, and re-enables testing with any stale blink stopped.
                if(!wasConnected){
                    startWifiScan();
                    if (!scanning){
                        scanning = true;
                    }
                    if (!wifiConnected){
                        wifiConnected = true;
                        startButton.setEnabled(true);
                        startText.setText(R.string.wifiAide_retesting);
                        if (downloadPending){
                            downloadPending = false;
                            stopBlink(downloadText);
                        }
                        if(uploadPending){
                            uploadPending = false;
                            stopBlink(uploadText);
                        }
                    }
                    wasConnected = true;
                }
                wifiInfoText.setText(" : " + info.getSSID());
                // A different SSID while the previous event was also connected means the phone
                // moved to another network. The device list is then probed again.
                if (!info.getSSID().equals(lastSsid) && !("".equals(lastSsid))){ //wifi名称改变后重新扫描
                    startWifiScan();
                    if (!scanning){
                        scanning = true;
                    }
                    if (!wifiConnected){
                        wifiConnected = true;
                        startButton.setEnabled(true);
                        startText.setText(R.string.wifiAide_retesting);
                        if (downloadPending){
                            downloadPending = false;
                            stopBlink(downloadText);
                        }
                        if(uploadPending){
                            uploadPending = false;
                            stopBlink(uploadText);
                        }
                    }
                    wasConnected = true;
                }
                // Stores the SSID just read so the next event can spot a network change.
                lastSsid = info.getSSID();
            }else{
                wasConnected = false;
                // First disconnected event only. It empties the device list, stops the vendor
                // loop, and aborts any running test display.
                if(!wasDisconnected){
                    // 列表清空
                    devices.clear();
                    mobileAdapter.notifyDataSetChanged();
                    if (scanning){
                        scanning = false;
                    }
                    if (wifiConnected){
                        wifiConnected = false;
                        startButton.setEnabled(false);
                        startText.setText(R.string.wifiAide_retesting);
                        if (downloadPending){
                            downloadPending = false;
                            stopBlink(downloadText);
                        }
                        if(uploadPending){
                            uploadPending = false;
                            stopBlink(uploadText);
                        }
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//keepScreenOn参数会消失
                        dashboard.setAnimator(0);
                        RotateAnimation rotateAnimation = new RotateAnimation(downloadAngle , 0, RELATIVE_TO_SELF, 0.5f,
                                RELATIVE_TO_SELF, 0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setFillAfter(true);
                        sectorImage.startAnimation(rotateAnimation);
                        downloadAngle = 0;
                    }
                    wasDisconnected = true;
                }
                wifiInfoText.setText(" : "+ getString(R.string.wifiAide_not_connect));
                // Clearing this makes the first event after reconnecting skip the SSID-change
                // branch. The connect block above already restarts the probe in that case.
                lastSsid = "";
            }
            bssid = info.getBSSID();
            wifiBssidText.setText(bssid);

        }
    };

    /**
     * Returns the phone's Wi-Fi MAC. It reads the first line of the wlan0 address via a shell cat,
     * falls back to the eth0 address file, and returns an empty string if both fail.
     */
    public String getWlanMac(){
        String macSerial = "";
        String str = "";

        try {
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // Stops at the first non-null line. If the process prints nothing, the first readLine
            // returns null and the loop exits.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();
                    break;
                }
            }
            pp.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (macSerial == null || "".equals(macSerial)) {
            try {
                // 17 characters is the length of one colon-separated MAC, "AA:BB:CC:DD:EE:FF", so
                // any trailing newline is cut off. Only this fallback path is upper-cased.
                return readFile("/sys/class/net/eth0/address")
                        .toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return macSerial;
    }

    /**
     * Looked up on the first call and cached afterwards.
     */
    @Override
    public ViewGroup getBannerContainer() {
        if(bannerContainer == null){
            bannerContainer = findViewById(R.id.banner_view_container);
        }
        return bannerContainer;
    }



    /**
     * Permission results are not handled. Location setup in onCreate has already run by the time
     * this arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    //判断app是否在前台
    public boolean isAppInForeground(){
        // True when a running process whose name equals this package has foreground importance. A
        // null process list counts as not foreground.
        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        // Get a list of running apps
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
            if (runningAppProcess.processName.equals(packageName) && runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the device list on the main thread: the phone itself at index 0, then the ARP
     * neighbours, followed by a count dialog. It re-enables the vendor loop and starts a new
     * vendor thread unless one is still alive.
     */
    public void refreshDevices(){

        refreshRequested = false;
        // The phone's own entry uses the build brand as its type, so the vendor loop starts at
        // index 1 and never looks it up.
        Mobile mobile = new Mobile(Build.BRAND,getWifiIp(this),getWlanMac());//手机
        devices.add(mobile);
        loadArpDevices();
        DialogUIUtils.showAlert(this, getString(R.string.shuaxin_ok),  getString(R.string.device_total) + " : " + devices.size(), "", "", "Ok","", true, true, true, new DialogUIListener() {
            @Override
            public void onPositive() {
            }

            @Override
            public void onNegative() {
            }
        }).show();

        mobileAdapter.notifyDataSetChanged();

        // shuaxinClick set this to false so that the old vendor thread could leave its loop.
        // Setting it true here lets the surviving or new thread keep working.
        scanning = true;
        scanIndex = 0;
        if(vendorThread == null || !vendorThread.isAlive()){
            vendorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (scanning){
                        // Every pass starts again at index 1 and looks up each neighbour in turn,
                        // so vendor names are queried again for as long as scanning stays true.
                        scanIndex = 1;
                        while (scanIndex < devices.size()){

                            final Mobile current = devices.get(scanIndex);
                            lookupVendor(current.getMac(),new OnResult() {
                                @Override
                                public void onResult(String vendor) {
                                    current.setType(vendor);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mobileAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            scanIndex ++;
                        }
                    }
                }
            });
            vendorThread.start();
        }
        // Stops the spinning refresh icon that shuaxinClick started.
        refreshImage.clearAnimation();
    }
    /**
     * Sets up location-based server loading first, then looks up all views, the traffic poller,
     * the device probe, the dashboard and the speed-test socket. zhizhengImage, startButton and
     * startText are assigned here and must exist before any test callback runs.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 时间格式化
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String mTime = simpleDateFormat.format(date);

        // Only a hint. The rest of setup runs whether or not Wi-Fi is connected.
        if (!isWifiConnected(this)){
            Toast toast = Toast.makeText(this,R.string.wifi_not_connected,Toast.LENGTH_SHORT);
            toast.show();
        }

        // 获取locationManager对象
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //通过位置管理者，获取系统中可用的位置设备
        List<String> providers = locationManager.getProviders(true);
        // GPS is preferred over the network provider. With neither enabled, the server list stays
        // empty and the tests use the fallback URLs.
        if (providers.contains(LocationManager.GPS_PROVIDER)){
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
            // 获得当前的位置
            Location location = locationManager.getLastKnownLocation(locationProvider);
            Log.v("location =====",location+"");

            // getLastKnownLocation may return null; the servers then load on the first fix.
            if (location != null){
                updateLocation(location);
            }else{
                // 绑定定位事件，监听位置是否改变,第一个参数为控制器类型，第二个参数为监听位置变化的时间间隔（单位：毫秒），,第三个参数为位置变化的间隔（单位：米），第四个为位置监听器
                locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
            }

        }else if (providers.contains(LocationManager.NETWORK_PROVIDER)){
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
            // 获得当前的位置
            Location location = locationManager.getLastKnownLocation(locationProvider);
            Log.v("location =====",location+"");
            if (location != null){
                updateLocation(location);
            }else{
                // 绑定定位事件，监听位置是否改变,第一个参数为控制器类型，第二个参数为监听位置变化的时间间隔（单位：毫秒），,第三个参数为位置变化的间隔（单位：米），第四个为位置监听器
                locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
            }
        }else{
            Toast.makeText(this,R.string.no_location_provider, Toast.LENGTH_SHORT).show();
        }
        mainLayout = findViewById(R.id.mainLayout);
        topText = findViewById(R.id.topText);
        wifiLayout = findViewById(R.id.wifi_Layout);
        wifiBottomImage = findViewById(R.id.wifi_bottom_image);

        try{
            // The permission is requested after the location calls above have already run. The try
            // block catches any exception the request throws.
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,permissions,1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // 获取设备名称
        String deviceSystem = Build.BRAND + " " + Build.MODEL;
        TextView model_textView = findViewById(R.id.model_text);
        model_textView.setText(deviceSystem);

        // 网络速度
        wifiText = findViewById(R.id.wifi_text);
        wifiTextKb = findViewById(R.id.wifi_text_kb);
        //保存开始之前的下载字节值
        lastRxBytes = TrafficStats.getTotalRxBytes()+TrafficStats.getMobileRxBytes();
        //每隔0.5秒刷新网速
        handler = new Handler();
        // The runnable reposts itself, so the traffic text refreshes every 500 ms on the main
        // thread until onDestroy removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTraffic();
                handler.postDelayed(this,500);
            }
        },500);

        wifiInfoText = findViewById(R.id.wifi_xingxi);//wifi信息
        wifiBssidText = findViewById(R.id.wifi_yanma);//mac地址值

        deviceLayout = findViewById(R.id.shebei_Layout);
        deviceBottomImage = findViewById(R.id.shebei_bottom_image);
        refreshImage = findViewById(R.id.shuaxinBtn);
        mobileAdapter = new MobileAdapter(MainActivity.this,R.layout.mobile_item,devices);
        ListView listView = findViewById(R.id.list_item);
        listView.setDividerHeight(2);
        listView.setAdapter(mobileAdapter);
        // 侦测连到同一个Wifi的装置
        probeManager = new WifiProbeManager();
        startWifiScan();

        //测速
        speedLayout = findViewById(R.id.wifi_speed_layout);//测速布局
        vmImage = findViewById(R.id.WiFi_VM_image);//测速图片
        downloadText = findViewById(R.id.download_text);//下载速度显示
        uploadText = findViewById(R.id.upload_text);
        roundMobileImage = findViewById(R.id.round_mobile_image);
        sectorImage = findViewById(R.id.ic_sector_image);
        dashboard = findViewById(R.id.dashboard1);
        dashboardBackImage = findViewById(R.id.dashboard_backImage);
        // The dashboard is sized to the width and height of its background image as they are at
        // this point in onCreate.
        ConstraintLayout.LayoutParams dashboardParams = (ConstraintLayout.LayoutParams) dashboard.getLayoutParams();
        dashboardParams.width = dashboardBackImage.getWidth();
        dashboardParams.height = dashboardBackImage.getHeight();
        dashboard.setLayoutParams(dashboardParams);
        dashboard.setPrecentChange(new DashboarsView.addPrecentChange() {
            @Override
            public void onChange(float aFloat) {

            }
        });
        dashboard.init(225,270, 0.023,0.3, R.drawable.ic_pointer_vertical);
        dashboard.animateTo(0,3000);
        zhizhengImage = findViewById(R.id.imageView_zhizheng);

        // 开始测速
        startButton = findViewById(R.id.startBtn);
        startText = findViewById(R.id.startText);

        // One socket serves both test phases. Its listener below only acts on errors, while
        // progress comes through the repeat listeners passed to each start call.
        speedTestSocket = new SpeedTestSocket();
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onCompletion(SpeedTestReport speedTestReport) {
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {

            }
            // uploadTest is true only between the first download report and the start of the
            // upload. An error in that window moves to the next server, if the list has one, and
            // restarts the download. Any other error resets the button, labels, blink, sector and
            // screen flag.
            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                if (uploadTest && serverIndex + 1 < serverList.size()) {
                    serverIndex++;
                    startDownloadTest();
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dashboard.setAnimator(0);
                            startText.setText(R.string.wifiAide_retesting);
                            if (downloadPending){
                                downloadPending = false;
                                stopBlink(downloadText);
                            }
                            if(uploadPending){
                                uploadPending = false;
                                stopBlink(uploadText);
                            }
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//keepScreenOn参数会消失
                            startButton.setEnabled(true);
                            RotateAnimation animation  = new RotateAnimation(downloadAngle , 0, RELATIVE_TO_SELF, 0.5f, RELATIVE_TO_SELF, 0.5f);
                            animation.setDuration(200);
                            animation.setFillAfter(true);
                            sectorImage.startAnimation(animation);
                            downloadAngle = 0;
                        }
                    });
                }
            }
        });

        // Starts a test only when a network is available and it is Wi-Fi. The button is disabled
        // until the upload completes, an error resets the screen, or the receiver sees Wi-Fi
        // return.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the screen awake during the test. The completion, error and disconnect
                // paths clear the flag again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if(!isNetworkAvailable()){
                            Toast toast = Toast.makeText(MainActivity.this, R.string.no_notwork,Toast.LENGTH_SHORT);
                            toast.show();
                        } else
                if(!isWifiConnected(MainActivity.this)){

                    Toast toast = Toast.makeText(MainActivity.this, R.string.wifi_not_connected,Toast.LENGTH_SHORT);
                    toast.show();
                }
                else{
                    // Disabling the button first blocks a second test on the same socket while
                    // this one runs.
                    startButton.setEnabled(false);
                    downloadText.setText("0 Mbps");
                    uploadText.setText("0 Mbps");
                    downloadPending = true;
                    startBlink(downloadText);
                    startDownloadTest();
                }
            }
        });

        // 设置
        setImage = findViewById(R.id.set_image);
        setLayout = findViewById(R.id.set_layout);

        redImage = findViewById(R.id.redImage);
        wenjuanLayout = findViewById(R.id.wenjuanLayout);

        afterCreate();

    }

    /**
     * Stops the traffic poller and the location listener so they do not run against a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, which stops the self-reposting traffic
        // runnable.
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(locationListener);
        // onStop keeps the receiver while the app is in the foreground.
        if (receiverRegistered){
            unregisterReceiver(wifiReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the edge flag for the current state before registering the receiver. A broadcast
     * arriving in the same state then does not rerun the transition block.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(isWifiConnected(this)){
            wasConnected = true;
        }else{
            wasDisconnected = true;
        }
        //注册wifi状态监听广播类
        IntentFilter intentFilter = new IntentFilter();
        // Signal strength, connection changes and Wi-Fi on/off all trigger the same onReceive
        // handling.
        intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(wifiReceiver,intentFilter);
        receiverRegistered = true;

        // Hides the survey entry and its red marker once the survey has been completed.
        if (WenJuanActivity.isSurveyDone(this)){
            wenjuanLayout.setVisibility(View.GONE);
            redImage.setVisibility(View.GONE);
        }
    }
    /**
     * Unregisters the receiver only when the app has left the foreground. Otherwise it stays
     * registered until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        //注销wifi状态监听广播类
        if (!isAppInForeground()){
            unregisterReceiver(wifiReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Opens this app's store details page when an app store is installed, otherwise shows a toast.
     */
    public void pingfenClick(View view){
        if(hasMarketApp(this)){
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                if ("xiaomi".equalsIgnoreCase("xiaomi")) {
                    intent.setPackage("com.xiaomi.market");
                } else if ("xiaomi".equalsIgnoreCase("vivo")) {
                    intent.setPackage("com.bbk.appstore");
                } else if ("xiaomi".equalsIgnoreCase("oppo")) {
                    intent.setPackage("com.oppo.market");
                } else if ("xiaomi".equalsIgnoreCase("huawei")) {
                    intent.setPackage("com.huawei.appmarket");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(intent);
        } else{
            Toast.makeText(this, getString(R.string.toast),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Switches to the settings page. Each page switch shows one of the four layouts, hides the
     * others, highlights one tab icon and hides the refresh button except on the device page.
     */
    public void setClick(View view){
        topText.setText(R.string.set_up);
        refreshImage.setVisibility(View.GONE);
        wifiBottomImage.setImageResource(R.drawable.ic_internet);
        deviceBottomImage.setImageResource(R.drawable.ic_equipment);
        vmImage.setImageResource(R.drawable.ic_speed);
        setImage.setImageResource(R.drawable.ic_set_light);
        deviceLayout.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.GONE);
        setLayout.setVisibility(View.VISIBLE);

        onPageSwitched();

    }
    /**
     * Switches to the device page and builds the list once per scan cycle while shouldScan is
     * true. Without Wi-Fi it only shows the page with a toast.
     */
    public void shebeiClick(View view){
        if(!isWifiConnected(this)){
            Toast toast = Toast.makeText(this,R.string.wifi_not_connected,Toast.LENGTH_SHORT);
            toast.show();
            // Prevents a list build on this visit while Wi-Fi is off.
            shouldScan = false;
        }
        topText.setText(R.string.wifiAide_device_search);
        refreshImage.setVisibility(View.VISIBLE);
        wifiBottomImage.setImageResource(R.drawable.ic_internet);
        deviceBottomImage.setImageResource(R.drawable.ic_equipment_light);
        vmImage.setImageResource(R.drawable.ic_speed);
        setImage.setImageResource(R.drawable.ic_set);
        deviceLayout.setVisibility(View.VISIBLE);
        speedLayout.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.GONE);
        setLayout.setVisibility(View.GONE);
        // The list was emptied by scanMacList when shouldScan was set, so the phone entry lands at
        // index 0 again.
        if (shouldScan){
            Mobile mobile = new Mobile(Build.BRAND,getWifiIp(this),getWlanMac());//手机
            devices.add(mobile);
            loadArpDevices();
            DialogUIUtils.showAlert(this, getString(R.string.wifiAide_scan_ok),  getString(R.string.device_total) + " : " + devices.size(), "", "", "Ok","", true, true, true, new DialogUIListener() {
                @Override
                public void onPositive() {
                }

                @Override
                public void onNegative() {
                }
            }).show();
            // Same vendor loop as in refreshDevices: while scanning, it keeps walking indexes 1
            // and up, looking up each MAC and refreshing the adapter.
            vendorThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    while (scanning){
                        scanIndex = 1;
                        while (scanIndex < devices.size()){

                            final Mobile current = devices.get(scanIndex);
                            lookupVendor(current.getMac(),new OnResult() {
                                @Override
                                public void onResult(String vendor) {
                                    current.setType(vendor);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mobileAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            scanIndex ++;
                        }
                    }
                }
            });
            vendorThread.start();
            // The next build waits until scanMacList reports another probe.
            shouldScan = false;
        }

        onPageSwitched();

    }

    /**
     * Opens the survey page through WenJuanActivity.
     */
    public void wenjuanClick(View view){
        WenJuanActivity.start(this,"https://www.wenjuan.in/s/2Mv2mue/");
    }

    /**
     * Manual refresh. It spins the icon, marks the refresh so that the next probe result calls
     * refreshDevices, and stops the current vendor loop before starting a new probe.
     */
    public void shuaxinClick(View view) {
        Animation shuaxinAnimation = AnimationUtils.loadAnimation(this,R.anim.shuaxin_image_rotate);LinearInterpolator linearInterpolator = new LinearInterpolator();
        shuaxinAnimation.setInterpolator(linearInterpolator);

        if(shuaxinAnimation != null){
            refreshImage.startAnimation(shuaxinAnimation);
        }
        refreshRequested = true;
        // The running vendor thread sees false and exits, so refreshDevices can start a new one.
        if(scanning){
            scanning = false;
        }
        startWifiScan();

    }

    /**
     * Switches to the Wi-Fi information page.
     */
    public void wifiClick(View view){
        topText.setText(R.string.wifi_aide_xinxi);
        refreshImage.setVisibility(View.GONE);
        wifiBottomImage.setImageResource(R.drawable.ic_internet_light);
        deviceBottomImage.setImageResource(R.drawable.ic_equipment);
        vmImage.setImageResource(R.drawable.ic_speed);
        setImage.setImageResource(R.drawable.ic_set);
        deviceLayout.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.VISIBLE);
        speedLayout.setVisibility(View.GONE);
        setLayout.setVisibility(View.GONE);

        onPageSwitched();

    }

    /**
     * Switches to the speed-test page. The test itself starts only from the start button.
     */
    public void wifiVMClick(View view){
        topText.setText(R.string.wifi_vm);
        refreshImage.setVisibility(View.GONE);
        wifiBottomImage.setImageResource(R.drawable.ic_internet);
        deviceBottomImage.setImageResource(R.drawable.ic_equipment);
        vmImage.setImageResource(R.drawable.ic_speed_light);
        setImage.setImageResource(R.drawable.ic_set);
        deviceLayout.setVisibility(View.GONE);
        speedLayout.setVisibility(View.VISIBLE);
        wifiLayout.setVisibility(View.GONE);
        setLayout.setVisibility(View.GONE);

        onPageSwitched();
    }

    /**
     * 意见反馈
     * @param view
     */
    public void yijianClick(View view){
        Intent intent = new Intent(this,FeedbackInputActivity.class);
        // 确保Intent能保证被解决
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Log.d("*******", "Intent start failed");
        }
    }

}
