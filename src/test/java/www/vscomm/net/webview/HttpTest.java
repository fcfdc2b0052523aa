package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SimCardServer;

/** Local.HttpGet and the SIM-card platforms, against the stand-in platform on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	/**
	 * Started in platform() and stopped in stop(), so its cards live across every test of the
	 * class.
	 */
	static SimCardServer platform;

	@BeforeClass
	public static void platform() throws Exception {
		platform = new SimCardServer(SIMBOSS.appid, SIMBOSS.appsecret);
		// Each card has an ICCID, an account (gzhConfigId), a status and a last number that the
		// tests read back as the size of its usage array; the 8000 card answers with 8000 entries.
		// Cards 11 and 22 are under g1, card 33 under g2.
		platform.addCard("89860100000000000011", "g1", "active", 30);
		platform.addCard("89860400000000000022", "g1", "stopped", 8000);	// a detail longer than 128 KB
		platform.addCard("89860300000000000033", "g2", "active", 5);
		// These are static fields, so the redirection holds for every later call in the JVM until
		// something changes them again.
		SIMBOSS.detailUrl = platform.url("/2.0/device/detail/batch");
		SSCCOM.detailUrl = platform.url("/tbc-portal/wechatPub/card/queryCardInfoDetail");
		SSCCOM.payUrl = platform.url("/tbc-portal/wechatPub/card/queryToBeOrderCardMeals");
		GetThread.detailUrl = platform.url("/gzh/web/cardDetail");
	}

	@AfterClass
	public static void stop() {
		platform.stop();
	}

	/** What the page's callback cb gets next, or null when nothing comes within the time. */
	static JSONObject answer(String cb, long millis) throws Exception {
		// Strips the wrapper and the closing parenthesis: for cb "onGet" the prefix
		// "javascript:onGet(" is 5 + 12 = 17 characters, so the JSON starts at index 17.
		String s = AppRun.waitFor("javascript:" + cb + "(", millis);
		return s == null ? null : new JSONObject(s.substring(cb.length() + 12, s.length() - 1));
	}

	static String card(String iccid, String account) {
		// For example, card("89860400000000000022", "g1") gives detailUrl +
		// "?gzhConfigId=g1&iccid=89860400000000000022".
		return GetThread.detailUrl + "?gzhConfigId=" + account + "&iccid=" + iccid;
	}

	@Test
	public void httpGetGivesTheWholeBodyAndAnEmptyOne() throws Exception {
		AppRun.start();
		// The immediate reply only acknowledges the call; the data arrives later through onGet,
		// tagged with the same ID.
		assertEquals("{\"Errno\":0}", AppRun.call("Local.HttpGet",
				"{\"ID\":7,\"URL\":\"" + card("89860400000000000022", "g1") + "\",\"CallBack\":\"onGet\"}"));
		JSONObject got = answer("onGet", 10000);
		assertEquals(7, got.getLong("ID"));
		assertEquals(200, got.getInt("ResponseCode"));
		// Data carries the body as a string, so parsing it and finding all 8000 entries shows the
		// large body arrived whole.
		assertEquals(8000, new JSONObject(got.getString("Data")).getJSONArray("usage").length());

		// Card 11 is registered under g1, so asking for it under g2 is expected to give an empty
		// body, passed on as "".
		AppRun.call("Local.HttpGet", "{\"ID\":8,\"URL\":\"" + card("89860100000000000011", "g2") + "\",\"CallBack\":\"onGet\"}");
		got = answer("onGet", 10000);
		assertEquals(8, got.getLong("ID"));
		assertEquals("", got.getString("Data"));
	}

	@Test
	public void simbossBindsAndGetsEachListedCard() throws Exception {
		AppRun.start();
		// Bind is called before the first SIMBOSSHttpGet of the test.
		assertEquals("{\"Errno\":0}", AppRun.call("Local.SIMBOSSBind", "{}"));
		// Several ICCIDs go comma-separated in one call and come back in one callback whose Data
		// array keeps the listed order.
		AppRun.call("Local.SIMBOSSHttpGet",
				"{\"ICCID\":\"89860100000000000011,89860300000000000033\",\"CID\":\"VSTC1\",\"CallBack\":\"onSim\"}");
		JSONObject got = answer("onSim", 10000);
		assertEquals("VSTC1", got.getString("CID"));
		// Here ResponseCode is the string "0", while Local.HttpGet reports an int.
		assertEquals("0", got.getString("ResponseCode"));
		assertEquals("89860100000000000011", got.getJSONArray("Data").getJSONObject(0).getString("iccid"));
		assertEquals("89860300000000000033", got.getJSONArray("Data").getJSONObject(1).getString("iccid"));

		AppRun.call("Local.SIMBOSSHttpGet", "{\"ICCID\":\"89860000000000000099\",\"CID\":\"VSTC1\",\"CallBack\":\"onSim\"}");
		got = answer("onSim", 10000);
		// The server holds no card with this ICCID: the answer carries "404" and no Data key at
		// all.
		assertEquals("404", got.getString("ResponseCode"));
		assertEquals(false, got.has("Data"));
	}

	@Test
	public void ssccomGetsDetailAndPay() throws Exception {
		AppRun.start();
		AppRun.call("Local.SSCCOMHttpGet",
				"{\"ICCID\":\"89860400000000000022\",\"CID\":\"VSTC2\",\"WebName\":\"Detail\",\"CallBack\":\"onSsc\"}");
		// SSCCOM answers wrap the platform's JSON under Result; with WebName Detail, data is one
		// object whose openId echoes the CID.
		JSONObject got = answer("onSsc", 10000).getJSONObject("Result");
		assertEquals("stopped", got.getJSONObject("data").getString("status"));
		assertEquals("VSTC2", got.getJSONObject("data").getString("openId"));

		AppRun.call("Local.SSCCOMHttpGet",
				"{\"ICCID\":\"89860400000000000022\",\"CID\":\"VSTC2\",\"WebName\":\"Pay\",\"CallBack\":\"onSsc\"}");
		// WebName Pay returns data as an array, with renew first and topup second.
		got = answer("onSsc", 10000).getJSONObject("Result");
		assertEquals("renew", got.getJSONArray("data").getJSONObject(0).getString("meal"));
		assertEquals("topup", got.getJSONArray("data").getJSONObject(1).getString("meal"));
	}

	@Test
	public void aFailedRequestStillAnswersThePage() throws Exception {
		AppRun.start();
		String closed, simboss = SIMBOSS.detailUrl, detail = GetThread.detailUrl;
		// Port 0 lets the system pick a free port; closing the socket at the end of the try leaves
		// a URL nobody listens on, so connections are refused at once.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
		SIMBOSS.detailUrl = GetThread.detailUrl = closed;
		try {
			AppRun.call("Local.HttpGet", "{\"ID\":9,\"URL\":\"" + closed + "\",\"CallBack\":\"onGet\"}");
			// A request that cannot connect still answers the page, with ResponseCode -1 as an int
			// here, "-1" as a string for SIMBOSS, and Errno -1 for WUXIN.
			assertEquals(-1, answer("onGet", 5000).getInt("ResponseCode"));
			AppRun.call("Local.SIMBOSSHttpGet", "{\"ICCID\":\"89860100000000000011\",\"CID\":\"VSTC4\",\"CallBack\":\"onSim\"}");
			assertEquals("-1", answer("onSim", 5000).getString("ResponseCode"));
			AppRun.call("Local.WUXINHttpGet", "{\"ICCID\":\"89860100000000000011\",\"CID\":\"VSTC4\",\"gzhConfigId\":\"g4\",\"CallBack\":\"onCard\"}");
			assertEquals(-1, answer("onCard", 5000).getInt("Errno"));
		} finally {
			// Restored so the later tests of the class reach the server again.
			SIMBOSS.detailUrl = simboss;
			GetThread.detailUrl = detail;
		}
		// The SSCCOM URLs were never changed, so this call reaches the server; with WebName Plan,
		// which is neither Detail nor Pay, Result is expected to be an empty object.
		AppRun.call("Local.SSCCOMHttpGet", "{\"ICCID\":\"89860400000000000022\",\"CID\":\"VSTC4\",\"WebName\":\"Plan\",\"CallBack\":\"onSsc\"}");
		assertEquals(0, answer("onSsc", 5000).getJSONObject("Result").length());
	}

	@Test
	public void wuxinAndUiotGetTheCardDetailOncePerFiveSeconds() throws Exception {
		AppRun.start();
		// Reused for the UIOT call below, so both ask for the same card.
		String ask = "{\"ICCID\":\"89860400000000000022\",\"CID\":\"VSTC3\",\"gzhConfigId\":\"g1\",\"CallBack\":\"onCard\"}";
		AppRun.call("Local.WUXINHttpGet", ask);
		JSONObject got = answer("onCard", 10000);
		assertEquals(200, got.getInt("Errno"));
		// Result is the body as a string; platformId "2" and the 8000-entry usage array come from
		// the server's detail for card 22.
		assertEquals("2", new JSONObject(got.getString("Result")).getString("platformId"));
		assertEquals(8000, new JSONObject(got.getString("Result")).getJSONArray("usage").length());

		assertEquals("{\"Errno\":0}", AppRun.call("Local.UIOTBind", "{}"));
		AppRun.call("Local.UIOTHttpGet", ask);	// the same card within five seconds: not asked again
		// The 1500 ms wait ends well inside five seconds of the first request, so silence here
		// means the repeat was held back, not lost.
		assertNull(answer("onCard", 1500));

		// A different card is answered at once; card 33 is under g2 but asked with g1, giving
		// Errno 200 with an empty Result.
		AppRun.call("Local.UIOTHttpGet", "{\"ICCID\":\"89860300000000000033\",\"CID\":\"VSTC3\",\"gzhConfigId\":\"g1\",\"CallBack\":\"onCard\"}");
		got = answer("onCard", 10000);
		assertEquals(200, got.getInt("Errno"));
		assertEquals("", got.getString("Result"));

		AppRun.call("Local.UIOTHttpGet", "{\"ICCID\":\"89860600000000000044\",\"CID\":\"VSTC3\",\"gzhConfigId\":\"g1\",\"CallBack\":\"onCard\"}");
		// For an ICCID the server does not hold, the HTTP status appears as Errno.
		assertEquals(404, answer("onCard", 10000).getInt("Errno"));
	}
}
