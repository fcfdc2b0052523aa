/*
 * Stand-in for the SIM-card platforms the app asks over HTTP(S) (not reachable here): SIMBOSS's
 * device detail batch, SSCCOM's card detail and pending meals, and the card-detail page that
 * WUXIN and UIOT read. One small HTTP server on 127.0.0.1 holds a few cards and answers each
 * request from what it asks for; an unknown ICCID is an error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimCardServer {
	/** A card: the official account (gzhConfigId) it is served under, its state and days of use. */
	static class Card {
		final String iccid, account, status;
		final int days;

		Card(String iccid, String account, String status, int days) {
			this.iccid = iccid;
			this.account = account;
			this.status = status;
			this.days = days;
		}

		JSONObject detail() throws JSONException {
			JSONArray usage = new JSONArray();
			int total = 0;
			for (int day = 1; day <= days; day++) {
				int mb = (iccid.hashCode() & 0xff) % 97 + day % 13;
				total += mb;
				usage.put(new JSONObject().put("day", day).put("mb", mb));
			}
			return new JSONObject().put("iccid", iccid).put("status", status).put("usedMB", total).put("usage", usage);
		}
	}

	private final HttpServer server;
	private final Map<String, Card> cards = new ConcurrentHashMap<String, Card>();
	private final String appid, appsecret;

	public SimCardServer(String appid, String appsecret) throws IOException {
		this.appid = appid;
		this.appsecret = appsecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/2.0/device/detail/batch", this::simboss);
		server.createContext("/tbc-portal/wechatPub/card/", this::ssccom);
		server.createContext("/gzh/web/cardDetail", this::cardDetail);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void addCard(String iccid, String account, String status, int days) {
		cards.put(iccid, new Card(iccid, account, status, days));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** SIMBOSS: a signed form (appid, timestamp, iccids, sign); the detail of each listed card. */
	private void simboss(HttpExchange ex) throws IOException {
		Map<String, String> form = new TreeMap<String, String>(params(new String(body(ex), StandardCharsets.UTF_8)));
		String sign = form.remove("sign");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet())
			signed.append(signed.length() > 0 ? "&" : "").append(e.getKey()).append("=").append(e.getValue());
		String expected = new String(Hex.encodeHex(DigestUtils.sha256(signed + appsecret)));
		try {
			JSONObject answer = new JSONObject();
			if (!appid.equals(form.get("appid")) || !expected.equals(sign) || form.get("iccids") == null) {
				answer.put("code", "401").put("message", "bad appid or sign");
			} else {
				JSONArray data = new JSONArray();
				for (String iccid : form.get("iccids").split(",")) {
					Card card = cards.get(iccid);
					if (card == null) {
						data = null;
						answer.put("code", "404").put("message", "unknown iccid " + iccid);
						break;
					}
					data.put(card.detail().put("iccid", iccid));
				}
				if (data != null)
					answer.put("code", "0").put("data", data);
			}
			send(ex, 200, answer.toString());
		} catch (JSONException e) {
			send(ex, 400, "");
		}
	}

	/** SSCCOM: a JSON body {iccid, openId}; the card's detail, or the meals it can be paid for. */
	private void ssccom(HttpExchange ex) throws IOException {
		try {
			JSONObject req = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
			Card card = cards.get(req.optString("iccid"));
			String path = ex.getRequestURI().getPath();
			JSONObject answer = new JSONObject();
			if (card == null) {
				answer.put("code", 404).put("msg", "unknown iccid " + req.optString("iccid"));
			} else if (path.endsWith("/queryCardInfoDetail")) {
				answer.put("code", 0).put("data", card.detail().put("openId", req.getString("openId")));
			} else if (path.endsWith("/queryToBeOrderCardMeals")) {
				JSONArray meals = new JSONArray();
				if (!"active".equals(card.status))
					meals.put(new JSONObject().put("meal", "renew").put("iccid", card.iccid));
				meals.put(new JSONObject().put("meal", "topup").put("iccid", card.iccid));
				answer.put("code", 0).put("data", meals);
			} else {
				send(ex, 404, "");
				return;
			}
			send(ex, 200, answer.toString());
		} catch (JSONException e) {
			send(ex, 400, "");
		}
	}

	/**
	 * The card-detail page (GET gzhConfigId, iccid, platformId, enterpriseId): the card's detail;
	 * nothing for a card the asking account does not serve; 404 for an unknown card.
	 */
	private void cardDetail(HttpExchange ex) throws IOException {
		body(ex);
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		Card card = cards.get(String.valueOf(q.get("iccid")));
		try {
			if (card == null)
				send(ex, 404, new JSONObject().put("msg", "unknown iccid " + q.get("iccid")).toString());
			else if (!card.account.equals(q.get("gzhConfigId")))
				send(ex, 200, "");
			else
				send(ex, 200, card.detail().put("platformId", q.get("platformId")).toString());
		} catch (JSONException e) {
			send(ex, 400, "");
		}
	}

	private static Map<String, String> params(String s) {
		Map<String, String> map = new TreeMap<String, String>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					map.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
