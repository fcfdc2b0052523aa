/*
 * Drives the app's Wi-Fi provisioning the way its page does, by calling WifiConfig functions
 * through AppRun and reading the jsonAsyncCallBack scripts that come back, while Robolectric
 * shadows play the phone's Wi-Fi and connectivity state. Each test first starts a fresh app with
 * AppRun.start, because the bridge and its message queue are rebuilt there. joined sets what
 * WifiManager reports, so a test decides when the phone is on its home network or on the camera's
 * access point. The UDP tests point VLinkWifiConfig's static address and port at a
 * WifiConfigCamera on this host and check each request's answer through the page events.
 */
package www.vscomm.net.vlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.WifiConfigCamera;
import www.glinkwin.com.glink.usrmgr.WifiMgr;
import www.vscomm.net.webview.AppRun;
import www.vscomm.net.webview.H5WebView;

/** Wi-Fi provisioning: the page's WifiConfig.* calls, and the camera's UDP config against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest {
    /**
     * apConfig matches saved networks against this SSID in its quoted form.
     */
    private static final String AP = "SmartDoor-01";

    @Before
    public void cameraOnLoopback() {
        // The address is a static field, so it is set before every test; loopback sends the config
        // packets to the WifiConfigCamera opened on this host.
        VLinkWifiConfig.cameraAddr = "127.0.0.1";
    }

    @Test
    public void getCurrentWifiTellsThePageTheJoinedAndSavedNetwork() throws Exception {
        AppRun.start();
        // Network id 3 is the one the ApConnect test later expects to be disabled.
        joined("Home", "00:11:22:33:44:55", "10.0.0.7", 3);
        // The call answers at once with Errno 0 only; the Wi-Fi details arrive later as an
        // asynchronous event.
        assertEquals("{\"Errno\":0}", AppRun.call("WifiConfig.GetCurrentWifi", "{\"REQ\":\"GetCurrentWifi\"}"));
        JSONObject e = event("WifiConfig_onEvent", 5000);
        assertEquals(0, e.getInt("Errno"));
        JSONObject p = e.getJSONObject("Param");
        assertEquals("GetCurrentWifi", p.getString("Event"));
        assertEquals("Home", p.getString("ssid"));
        assertEquals("00:11:22:33:44:55", p.getString("bssid"));
        // The saved fields carry the same values as the joined network set by joined.
        assertEquals("Home", p.getString("saved_ssid"));
        assertEquals("00:11:22:33:44:55", p.getString("saved_bssid"));
    }

    @Test
    public void apConnectJoinsTheCameraApThatComesUpAndLeavesIt() throws Exception {
        AppRun.start();
        joined("Home", "00:11:22:33:44:55", "10.0.0.7", 3);
        AppRun.call("WifiConfig.ApConnect", "{\"REQ\":\"ApConnect\",\"Connect\":1,\"SSID\":\"" + AP + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // the phone left Home and is joining the camera's open access point
        assertFalse(shadowOf(wifi()).isNetworkEnabled(3));
        WifiConfiguration ap = apConfig();
        assertNotNull(ap);
        assertTrue(ap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // getLastEnabledNetwork().first is the id of the last network the app enabled, so it must
        // be the newly added AP configuration.
        assertEquals(ap.networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        // The AP now comes up: the system reports the phone on it, which lets the app's checks end
        // in a success event within 8 s.
        joined(AP, "02:00:00:00:00:01", "192.168.8.100", ap.networkId);
        JSONObject e = event("WifiConfig_onEvent", 8000);
        assertEquals(0, e.getInt("Errno"));
        assertEquals("ApConnect", e.getJSONObject("Param").getString("Event"));
        assertEquals(AP, e.getJSONObject("Param").getString("SSID"));

        // Connect 0 leaves the AP, and its saved configuration is removed.
        AppRun.call("WifiConfig.ApConnect", "{\"REQ\":\"ApConnect\",\"Connect\":0,\"SSID\":\"" + AP + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(apConfig());
    }

    @Test
    public void apConnectToAnApThatNeverComesUpFails() throws Exception {
        AppRun.start();
        AppRun.call("WifiConfig.ApConnect", "{\"REQ\":\"ApConnect\",\"Connect\":1,\"SSID\":\"" + AP + "\"}");
        // 21 checks 2 s apart: the code gives no shorter way
        JSONObject e = event("WifiConfig_onEvent", 50000);
        // Errno -1 is sent once the checks run out without the phone joining the AP.
        assertEquals(-1, e.getInt("Errno"));
        assertEquals("ApConnect", e.getJSONObject("Param").getString("Event"));
    }

    @Test
    public void goWifiSetOpensTheWifiSettings() throws Exception {
        H5WebView h5 = AppRun.start().get();
        AppRun.call("WifiConfig.GoWifiSet", "{\"REQ\":\"GoWifiSet\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity gives the intent H5WebView started, here for the system Wi-Fi
        // settings screen.
        Intent next = shadowOf(h5).getNextStartedActivity();
        assertEquals("com.android.settings", next.getComponent().getPackageName());
        assertEquals("com.android.settings.Settings$WifiSettingsActivity", next.getComponent().getClassName());
    }

    /** On the camera's AP already: ApConnect keeps it, then the config run, then the page's Destroy ends it. */
    @Test
    public void udpConfigRunAgainstTheCamera() throws Exception {
        try (WifiConfigCamera camera = new WifiConfigCamera()) {
            // configPort is static too, so the app sends to whatever port this camera instance
            // listens on.
            VLinkWifiConfig.configPort = camera.port();
            H5WebView h5 = AppRun.start().get();
            // The phone is already on the AP before ApConnect is called.
            joined(AP, "02:00:00:00:00:01", "192.168.8.100", 4);
            AppRun.call("WifiConfig.ApConnect", "{\"REQ\":\"ApConnect\",\"Connect\":1,\"SSID\":\"" + AP + "\"}");
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("already joined: nothing re-added", apConfig());
            VLinkWifiConfig cfg = appConfig(h5);
            // The method references bind to this cfg, so the whole run goes through the object the
            // page's calls created.
            udpRun(cfg::getConfig, cfg::BindConfig, cfg::deviceConnectWifi);

            // Destroy, sent through the ApConnect function, leaves H5WebView's wifiConfig field
            // null.
            AppRun.call("WifiConfig.ApConnect", "{\"REQ\":\"Destroy\"}");
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(appConfig(h5));
            cfg.deviceConnectWifi();   // ended: sends nothing, so it fails although the camera would join
            assertEquals(-1, event("VLinkWifiConfig.onEvent", 3000).getInt("Errno"));

            // The same four-step run then goes through BLEConfig, given the AP the phone is joined
            // to.
            BLEConfig ble = new BLEConfig(null, h5);
            ble.apSSID = AP;
            udpRun(ble::getConfig, ble::BindConfig, ble::deviceConnectWifi);
        }
    }

    @Test
    public void udpConfigTimesOutWithoutTheCamera() throws Exception {
        // A port is taken from a camera that is closed at once, so nothing answers on it.
        WifiConfigCamera gone = new WifiConfigCamera();
        VLinkWifiConfig.configPort = gone.port();
        gone.close();
        H5WebView h5 = AppRun.start().get();
        AppRun.call("WifiConfig.GetCurrentWifi", "{\"REQ\":\"GetCurrentWifi\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // With no answer on configPort, deviceConnectWifi ends in an Errno -1 event for
        // WifiConnect within 5 s.
        appConfig(h5).deviceConnectWifi();
        JSONObject e = event("VLinkWifiConfig.onEvent", 5000);
        assertEquals(-1, e.getInt("Errno"));
        assertEquals("WifiConnect", e.getJSONObject("Param").getString("RES"));
    }

    @Test
    public void isNetworkAvailableOnlyForAConnectedWifi() {
        Context c = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype, availability and state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only a connected Wi-Fi counts: CONNECTING, DISCONNECTED and no active network all give
        // false.
        assertTrue(WifiMgr.isNetworkAvailable(c));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(WifiMgr.isNetworkAvailable(c));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(WifiMgr.isNetworkAvailable(c));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(WifiMgr.isNetworkAvailable(c));
    }

    /** GetConfig once the AP is up, BindConfig with a Wi-Fi and password, GetConfig again, then WifiConnect: each answered by the camera. */
    private static void udpRun(BooleanSupplier getConfig, Predicate<JSONObject> bind, BooleanSupplier connect) throws Exception {
        // The boolean result is not checked; each step is judged by the event it produces.
        getConfig.getAsBoolean();
        JSONObject e = event("VLinkWifiConfig.onEvent", 5000);
        assertEquals(0, e.getInt("Errno"));
        assertEquals("GetConfig", e.getJSONObject("Param").getString("RES"));

        bind.test(new JSONObject("{\"REQ\":\"BindDevice\",\"Wifi\":{\"ssid\":\"Home\",\"bssid\":\"00:11:22:33:44:55\","
                + "\"psk\":\"secret\"},\"Passwd\":\"admin\",\"Net\":{}}"));
        e = event("VLinkWifiConfig.onEvent", 5000);
        assertEquals(0, e.getInt("Errno"));
        JSONObject p = e.getJSONObject("Param");
        assertEquals("BindDevice", p.getString("RES"));
        assertEquals("Home", p.getString("ssid"));
        // A reply with no Errorcode field is the camera's acceptance of the binding.
        assertFalse(p.has("Errorcode"));

        getConfig.getAsBoolean();   // the config just bound comes back to the page
        e = event("VLinkWifiConfig.onEvent", 5000);
        assertEquals(0, e.getInt("Errno"));
        p = e.getJSONObject("Param");
        assertEquals("GetConfig", p.getString("RES"));
        assertEquals("Home", p.getString("ssid"));
        assertFalse(p.has("Errorcode"));

        connect.getAsBoolean();
        e = event("VLinkWifiConfig.onEvent", 5000);
        assertEquals(0, e.getInt("Errno"));
        assertEquals("WifiConnect", e.getJSONObject("Param").getString("RES"));
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone's Wi-Fi as the system reports it: joined to ssid with this address. */
    private static void joined(String ssid, String bssid, String ip, int netId) throws Exception {
        // Whatever WifiManager.getConnectionInfo returns from now on is this info, so the app
        // reads the phone as joined to ssid with this address and network id.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setNetworkId(netId);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    private static WifiConfiguration apConfig() {
        List<WifiConfiguration> all = wifi().getConfiguredNetworks();
        for (WifiConfiguration c : all) {
            // WifiConfiguration.SSID holds a plain-text name wrapped in double quotes, so the
            // quotes are added before comparing.
            if (("\"" + AP + "\"").equals(c.SSID)) return c;
        }
        return null;
    }

    private static VLinkWifiConfig appConfig(H5WebView h5) throws Exception {
        // The field is private, so reflection reads it; it is null once the page has sent Destroy.
        Field f = H5WebView.class.getDeclaredField("wifiConfig");
        f.setAccessible(true);
        return (VLinkWifiConfig) f.get(h5);
    }

    /** The next jsonAsyncCallBack the page gets for func; fails if none comes in time. */
    private static JSONObject event(String func, long ms) throws Exception {
        // One deadline bounds the whole wait, however many callbacks for other functions arrive
        // first.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // AppRun.waitFor removes each script it returns, so a callback for another Func is
            // used up here and each event is read only once.
            String s = AppRun.waitFor("javascript:jsonAsyncCallBack(", end - System.currentTimeMillis());
            if (s == null) break;
            // The JSON argument lies between the first opening and the last closing parenthesis of
            // the script.
            JSONObject o = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
            if (func.equals(o.optString("Func"))) return o;
        }
        // Reached on timeout, or when waitFor returns null because the wait was interrupted.
        throw new AssertionError("no " + func + " in " + ms + " ms");
    }
}
