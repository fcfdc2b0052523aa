/*
 * Exercises the page's phone-side jobs through AppRun.call. Each test first sets Robolectric
 * shadow state (Wi-Fi, DHCP, locale, display, location providers, granted permissions, resolvable
 * activities), then checks the JSON reply, the next started activity, or the permissions
 * requested. Most replies are synchronous JSON. GetLocalNetInfo instead replies {"Errno":0} and
 * delivers its data later in a jsonAsyncCallBack script read through AppRun.waitFor. Tests that
 * change JVM-wide state, the default Locale and the SecurityManager, restore it in finally blocks
 * so later tests see the original.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** The page's phone jobs: Wi-Fi, network, language, screen, permissions, leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	@Test
	public void wifiAndLocalNetInfo() throws Exception {
		H5WebView web = AppRun.start().get();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home5G");
		shadowOf(info).setBSSID("11:22:33:44:55:66");
		// The SSID and BSSID are set on the WifiManager from the activity's own system service.
		shadowOf((WifiManager) web.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		JSONObject wifi = new JSONObject(AppRun.call("Local.GetConnectedWifi", "{}"));
		assertEquals("Home5G", wifi.getString("ssid"));
		assertEquals("11:22:33:44:55:66", wifi.getString("bssid"));

		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x2A01A8C0;	// 192.168.1.42, lowest byte first
		// Read lowest byte first, FF FF FF 00 gives the mask 255.255.255.0.
		dhcp.netmask = 0x00FFFFFF;
		// The DhcpInfo goes on the application context's WifiManager.
		shadowOf((WifiManager) web.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		assertEquals("{\"Errno\":0}", AppRun.call("Local.GetLocalNetInfo", "{}"));
		String s;
		// Skips jsonAsyncCallBack scripts for other events until one mentions
		// VLinkLocalNetInfo_onEvent, or until waitFor gives null after 5 s.
		do {
			s = AppRun.waitFor("javascript:jsonAsyncCallBack(", 5000);
		} while (s != null && !s.contains("VLinkLocalNetInfo_onEvent"));
		// 29 is the length of "javascript:jsonAsyncCallBack(" (11 + 17 + 1), and the last
		// character, the closing parenthesis, is dropped; the addresses are under Param.
		JSONObject net = new JSONObject(s.substring(29, s.length() - 1)).getJSONObject("Param");
		assertEquals("192.168.1.42", net.getString("IP"));
		assertEquals("255.255.255.0", net.getString("Mask"));
	}

	@Test
	public void languageAndVirtualKeyHeight() throws Exception {
		H5WebView web = AppRun.start().get();
		Locale was = Locale.getDefault();
		// Locale.GERMANY has language "de", which is what Lan must report.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("de", new JSONObject(AppRun.call("Local.GetLocalLanguage", "{}")).getString("Lan"));
		} finally {
			// The default Locale is process-wide, so it is restored even if the assertion fails.
			Locale.setDefault(was);
		}
		// The real height is set 96 px above the usable display height, and the job reports that
		// difference as Value.
		shadowOf(web.getWindowManager().getDefaultDisplay()).setRealHeight(web.getWindowManager().getDefaultDisplay().getHeight() + 96);
		assertEquals(96, new JSONObject(AppRun.call("Local.GetVirtualKeyHeight", "{}")).getInt("Value"));
	}

	@Test
	public void locationPermissionAndItsSettings() throws Exception {
		H5WebView web = AppRun.start().get();
		LocationManager lm = (LocationManager) web.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, Errno is the boolean false, not a number.
		assertEquals("{\"Errno\":false}", AppRun.call("Local.GetPermission", "{\"PermissionName\":\"LOCATION\"}"));
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// One enabled provider is enough for true.
		assertEquals("{\"Errno\":true}", AppRun.call("Local.GetPermission", "{\"PermissionName\":\"LOCATION\"}"));

		AppRun.call("Local.GoPermissionSet", "{}");
		// GoPermissionSet opens the app-details settings screen for this package, addressed by a
		// package: URI.
		Intent set = shadowOf(web).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, set.getAction());
		assertEquals("package:" + web.getPackageName(), set.getDataString());
	}

	@Test
	public void checkPermissionAsksForWhatIsNotGranted() throws Exception {
		H5WebView web = AppRun.start().get();
		// Only the write permission is granted beforehand.
		shadowOf(web.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppRun.call("Local.CheckPermission", "{\"Permission\":\"StorageRW\"}");
		// No script starts with "never", so this just gives the request 100 ms to be made.
		AppRun.waitFor("never", 100);
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(web).getLastRequestedPermission().requestedPermissions));
		AppRun.call("Local.CheckPermission", "{\"Permission\":\"MIC\"}");
		AppRun.waitFor("never", 100);
		// The name MIC maps to RECORD_AUDIO.
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
				Arrays.asList(shadowOf(web).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void jumpsToBrowserAndWeChat() throws Exception {
		H5WebView web = AppRun.start().get();
		AppRun.call("Local.JumpToIEBrowser", "{\"URL\":\"https://example.org/help\"}");
		assertNull(shadowOf(web).getNextStartedActivity());	// no browser: nothing is opened

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "org.browser.Main";
		// Registers an activity that resolves exactly this VIEW intent, so a browser now exists.
		shadowOf(web.getPackageManager()).addResolveInfoForIntent(
				new Intent("android.intent.action.VIEW", Uri.parse("https://example.org/help")), browser);
		AppRun.call("Local.JumpToIEBrowser", "{\"URL\":\"https://example.org/help\"}");
		Intent chooser = shadowOf(web).getNextStartedActivity();
		// The link is offered through a chooser that wraps the VIEW intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("https://example.org/help", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		// a link that the page follows to an outside page opens in the browser, not in the bridged web view
		shadowOf(H5WebView.webView).getWebViewClient().shouldOverrideUrlLoading(H5WebView.webView, "https://example.org/help");
		// The started activity carries the followed link as its data.
		assertEquals("https://example.org/help", shadowOf(web).getNextStartedActivity().getDataString());

		AppRun.call("Local.JumpToTencentMM", "{}");
		// JumpToTencentMM starts an explicit component, identified by this class name.
		assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void webInjectionIsKeptAndUnknownFuncsAreNotFound() throws Exception {
		H5WebView web = AppRun.start().get();
		assertEquals("{\"Errno\":0}", AppRun.call("Local.WebInjectionJS", "{\"JSFunc\":\"init\",\"JSText\":\"init()\"}"));
		// WebInjectionJS stores JSText in the activity's private jsText field, read here by
		// reflection.
		java.lang.reflect.Field text = H5WebView.class.getDeclaredField("jsText");
		text.setAccessible(true);
		assertEquals("init()", text.get(web));
		// An unknown func name gets Errno -1024 instead of an exception.
		assertEquals(-1024, new JSONObject(AppRun.call("Local.NoSuchJob", "{}")).getInt("Errno"));
	}

	@Test
	public void appExitLeavesWithStatusZero() throws Exception {
		AppRun.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// the page has come up
		SecurityManager was = System.getSecurityManager();
		// checkPermission allows everything, including installing and restoring a manager.
		// checkExit throws, so System.exit(0) turns into a SecurityException carrying the status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			AppRun.call("Local.AppExit", "{}");
			// Reached only if AppExit returned without trying to exit.
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(was);
		}
		// Five seconds of main-looper time lets the delayed onStop script be sent; note the app
		// writes javaScript with a capital S.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(PageShadow.calls.contains("javaScript:jscallback_onStop('EXIT')"));
	}
}
