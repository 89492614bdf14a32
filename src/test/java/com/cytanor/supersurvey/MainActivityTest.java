/*
 * Each test drives MainActivity through DartSide on CHANNEL. It checks the reply values, the
 * activities started, the toasts shown and the state of Robolectric's shadowed services. A new
 * DartSide and activity is made for each test, as JUnit creates a new instance per test method.
 */
package com.cytanor.supersurvey;

import static com.cytanor.supersurvey.DartSide.CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final DartSide dart = new DartSide(line -> { });

    /**
     * Gives null both for no reply and for a reply whose value is null.
     */
    private Object call(String method, Object arguments) {
        DartSide.Reply reply = dart.call(CHANNEL, method, arguments);
        return reply == null ? null : reply.value();
    }

    private Intent nextStarted() {
        // Takes the oldest started intent off the shadow's queue; null once none are left.
        return shadowOf(dart.activity).getNextStartedActivity();
    }

    @Test
    public void encryptThenDecryptGivesTheTextBackAndFailuresGiveNull() {
        Object hex = call("encrypt", "测绘 point 1");
        // 32 uppercase hex digits are one 16-byte block, which the 14 UTF-8 bytes of the text fill
        // out to.
        assertTrue(((String) hex).matches("[0-9A-F]{32}"));
        assertEquals("测绘 point 1", call("decrypt", hex));
        // Text that is not hex gives a null value rather than an error reply.
        assertNull(call("decrypt", "not hex!"));
        assertNull(AESUtil.encrypt("测绘 point 1", "short key"));
    }

    @Test
    public void screenMetricsAreTheDevicesInPixels() {
        // These are the pixel sizes under Robolectric's default device configuration.
        assertEquals(320, call("getScreenWidth", null));
        assertEquals(470, call("getScreenHeight", null));
        assertEquals(24, call("getStatusBarHeight", null));
        assertEquals(48, call("getNavigationBarHeight", null));
        assertEquals(false, call("checkDeviceHasNavigationBar", null));
    }

    @Test
    public void checkAndStartBlueToothSwitchesTheAdapterOn() {
        // The shadowed adapter starts off; checkAndStartBlueTooth switches it on, so the second
        // check gives true.
        assertEquals(false, call("checkBlueTooth", null));
        call("checkAndStartBlueTooth", null);
        assertEquals(true, call("checkBlueTooth", null));
    }

    @Test
    public void mapAppsAskToBeInstalledElseStartTheRoute() {
        List<String> destination = List.of("31.2", "121.5");
        // With neither app installed, the reply is the install prompt text and nothing is started.
        assertEquals("请安装高德地图", call("androidamap", destination));
        assertEquals("请安装百度地图", call("baiduMap", destination));
        assertNull(nextStarted());

        for (String app : new String[] {"com.autonavi.minimap", "com.baidu.BaiduMap"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = app;
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = app;
            // Installing both packages in the shadow PackageManager makes the app's installed-app
            // checks pass.
            shadowOf(dart.activity.getPackageManager()).installPackage(installed);
        }
        call("androidamap", destination);
        Intent route = nextStarted();
        assertEquals("com.autonavi.minimap", route.getPackage());
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString().startsWith("androidamap://route?"));
        // The first list item is taken as latitude and the second as longitude.
        assertTrue(route.getDataString().contains("dlat=31.2&dlon=121.5"));
        call("baiduMap", destination);
        assertTrue(nextStarted().getDataString().startsWith("baidumap://map/direction?destination=latlng:31.2,121.5|"));
    }

    @Test
    public void updateAppOpensTheDownloadUrlOrToastsWithoutABrowser() {
        Map<String, String> download = Map.of("download_url", "https://example.com/app.apk");
        call("updateApp", download);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/app.apk", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From here on, startActivity throws ActivityNotFoundException when no activity resolves
        // the intent, so updateApp takes its no-browser branch and shows the toast.
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        call("updateApp", download);
        assertEquals("browser not detected！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendToGSSharesTheDataAndAMissingArgumentIsAnError() {
        call("sendToGS", Map.of("shareData", "{\"field\":1}"));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("地块分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The send intent is wrapped in a chooser titled "地块分享".
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/json", send.getType());
        assertEquals("{\"field\":1}", send.getStringExtra(Intent.EXTRA_TEXT));

        // Without shareData the reply is an error, and the activity keeps running.
        assertEquals("error", dart.call(CHANNEL, "sendToGS", Collections.emptyMap()).kind());
        assertFalse(dart.activity.isFinishing());
    }

    @Test
    public void wifiCallsAnswerLaterUnderTheirOwnNameOnceTheSsidChanges() throws Exception {
        WifiInfo drone = ShadowWifiInfo.newInstance();
        shadowOf(drone).setSSID("Drone");
        // The shadowed WifiManager now reports SSID "Drone" as the current connection.
        shadowOf((WifiManager) dart.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(drone);
        List<MethodCall> toDart = dart.platformCalls.get(CHANNEL);

        // CONNECT_AP gives no direct reply; its answer comes later as a call to Dart under the
        // same method name.
        assertNull(dart.call(CHANNEL, "CONNECT_AP", Collections.emptyMap()));
        assertNull(dart.call(CHANNEL, "CONNECT_AP", Map.of("ssid", "Drone")));
        // Waits up to 10 s, as the answer only comes once the app has polled the connection.
        assertTrue(dart.await(() -> !toDart.isEmpty(), 10));
        assertEquals("CONNECT_AP", toDart.get(0).method);
        assertEquals(true, toDart.get(0).arguments);
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted().getAction());

        // The current SSID "Drone" differs from "Home", and DISCONNECT_WIFI is answered true,
        // again as a later call to Dart.
        call("DISCONNECT_WIFI", Map.of("ssid", "Home"));
        assertTrue(dart.await(() -> toDart.size() == 2, 10));
        assertEquals("DISCONNECT_WIFI", toDart.get(1).method);
        assertEquals(true, toDart.get(1).arguments);
    }

    @Test
    public void killAppKillsItsOwnProcess() {
        call("killApp", null);
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
