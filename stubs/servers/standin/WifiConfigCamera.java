/*
 * Stand-in for the camera's UDP config service (192.168.8.1:8009 on the camera's own access
 * point), which VLinkWifiConfig and vlink.BLEConfig talk to. It listens on 127.0.0.1 and keeps the
 * config it is given: BindDevice stores it, GetConfig answers with what it holds, and WifiConnect
 * succeeds only once it holds a Wi-Fi to join.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class WifiConfigCamera implements AutoCloseable {
    private final DatagramSocket sock;
    /** The config given by the last good BindDevice (Wifi, Passwd, Member, UUID, Net). */
    private JSONObject config = new JSONObject();

    public WifiConfigCamera() throws Exception {
        sock = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "WifiConfigCamera");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return sock.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (!sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                JSONObject req = new JSONObject(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                JSONObject res = answer(req);
                byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
                sock.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                // a closed socket ends the loop; a request that is not JSON gets no answer
            }
        }
    }

    private synchronized JSONObject answer(JSONObject req) throws Exception {
        String what = req.optString("REQ");
        JSONObject res = new JSONObject().put("RES", what);
        JSONObject wifi = req.optJSONObject("Wifi");
        switch (what) {
            case "GetConfig":
                JSONObject held = config.optJSONObject("Wifi");
                res.put("Errorcode", 0).put("ssid", held == null ? "" : held.optString("ssid"));
                break;
            case "BindDevice":
                boolean ok = wifi != null && !wifi.optString("ssid").isEmpty();
                if (ok) {
                    req.remove("REQ");
                    config = req;
                    res.put("ssid", wifi.getString("ssid"));
                }
                res.put("Errorcode", ok ? 0 : -1);
                break;
            case "WifiConnect":
                res.put("Errorcode", config.has("Wifi") ? 0 : -1);
                break;
            default:
                res.put("Errorcode", -1);
        }
        return res;
    }

    @Override
    public void close() {
        sock.close();
    }
}
