/*
 * Checks under Robolectric how WebUtils builds the launch-message URL and reports the device's
 * network details. One test sets up shadowed ConnectivityManager and WifiManager services, then
 * changes the WiFi and mobile NetworkInfo entries in order. After each change it asserts every
 * WebUtils query. The steps share that one setup: the second test's own comment says WebUtils
 * keeps the first ConnectivityManager it sees, so they can't be split into separate tests.
 */
package com.evririo.lockscreen.plugins.rss.FT.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WebUtilsTest {

    @Test
    public void actionUrlCarriesTheConnectionParams() {
        Application app = RuntimeEnvironment.getApplication();
        // The version goes in as "2.1android" and the expected query carries version=2.1. The imei
        // is whatever getIMEI returns for the same application, so the test doesn't depend on a
        // particular device id.
        assertEquals("http://203.0.113.10:8080/smartphone/smartAPI?action=launchmessage&lang=en_US&version=2.1&imei="
                + WebUtils.getIMEI(app), WebUtils.getActionURL(app, "2.1android"));
    }

    /**
     * Builds a NetworkInfo whose detailed state follows the plain state: CONNECTED maps to
     * CONNECTED and anything else, such as CONNECTING, to DISCONNECTED. The subtype is 0 and the
     * entry is marked available.
     */
    private static NetworkInfo network(int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    /**
     * Only the SSID is filled in, because only the available-network list reads it.
     */
    private static ScanResult scan(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    /** WebUtils keeps the first ConnectivityManager it sees, so every state is checked in this one test. */
    @Test
    public void networkDetailsFollowTheWifiAndMobileState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 10, 1, 2, 3 }));
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setScanResults(Arrays.asList(scan("office"), scan("cafe")));

        // WiFi is only CONNECTING while mobile is CONNECTED. WiFi is reported as not connected but
        // the device as online, and every WiFi getter gives an empty string even though
        // WifiManager already holds connection info and scan results.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertFalse(WebUtils.isWIFIConnected(app));
        assertTrue(WebUtils.isNetworkConnected(app));
        assertEquals("", WebUtils.getWifiNetworkIP(app));
        assertEquals("", WebUtils.getActiveWifiNetworks(app));
        assertEquals("", WebUtils.getAvailableWifiNetworks(app));
        // no APN provider answers here
        assertEquals("", WebUtils.getMobileNetworkApnName(app));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertTrue(WebUtils.isWIFIConnected(app));
        assertEquals("10.1.2.3", WebUtils.getWifiNetworkIP(app));
        // The active network comes back wrapped in double quotes, while the scan list in the next
        // assertion is comma-joined in scan order with no quotes.
        assertEquals("\"office\"", WebUtils.getActiveWifiNetworks(app));
        assertEquals("office,cafe", WebUtils.getAvailableWifiNetworks(app));
        // With WiFi connected, the mobile IP is expected to be empty.
        assertEquals("", WebUtils.getMobileNetworkIP(app));

        // With the mobile entry gone and WiFi still connected, isNetworkConnected is expected to
        // be false.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(WebUtils.isNetworkConnected(app));
        // a device without WiFi
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // A null WiFi entry is expected to give false rather than an exception.
        assertFalse(WebUtils.isWIFIConnected(app));
    }
}
