/*
 * Checks the page's UDPSocket and HSUDP bridge calls, and IMIClient, against real loopback
 * sockets: a plain echo socket, ImiCameraPeer camera peers, and a port whose socket was already
 * closed. Page calls go in as JSON through jsonLocalCall and answer with an errno JSON string.
 * Events reach the page as javascript:Name.event(json) scripts, which AppRun.waitFor catches and
 * arg unwraps. IMIClient is driven directly, its events gathered by a main-looper Handler, so
 * those tests pump the Robolectric main looper themselves while real socket threads run.
 * IMIClient.SERVERS and SERVER_PORT are static and are set before each client is built, so every
 * server address points at the local peers.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import doorway.IMIClient;
import standin.ImiCameraPeer;
import www.glinkwin.com.glink.usrmgr.GlobalValue;

/** Job 6: the page's "UDPSocket" and "HSUDP" calls, and doorway.IMIClient, against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class UdpJobsTest {
    /**
     * The exact success answer; asserts compare whole strings, so key order and spacing matter.
     */
    private static final String OK = "{\"errno\":0}";
    private static final String PWD = "pw123456";

    /** The page's jscall.jsonLocalCall: these two Funcs read their fields beside "Func". */
    private static String local(String func, String fields) {
        // fields is spliced in unparsed, so it must be comma-separated JSON members without
        // braces, e.g. "call":"destroy","name":"cam".
        return AppRun.jscall().jsonLocalCall("{\"Func\":\"" + func + "\"," + fields + "}");
    }

    /** The JSON a javascript:f(json) call hands the page. */
    private static JSONObject arg(String script) throws Exception {
        assertNotNull("the page got no call", script);
        // Takes the text between the first '(' and the last ')', so parentheses inside the JSON
        // itself do not cut it short.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Lets real time and the main looper's clock run until a heard event starts with prefix. */
    private static String until(List<String> heard, String prefix) throws Exception {
        // At most 500 rounds of 10 ms sleep plus 100 ms of looper time: about 5 s of real time and
        // 50 s of looper time before giving up.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            // Sleeping lets the socket threads run; idling runs the Handler messages they post,
            // along with delayed ones that fall due within the advanced clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (String s : heard) {
                if (s.startsWith(prefix)) {
                    // The matched event is removed, so a later until with the same prefix needs a
                    // new event; removing while iterating is allowed on a CopyOnWriteArrayList.
                    heard.remove(s);
                    return s;
                }
            }
        }
        throw new AssertionError("never heard " + prefix + " in " + heard);
    }

    @Test
    public void udpSocketSendJsonComesBackToPageWithItsName() throws Exception {
        AppRun.start();
        // Port 0 lets the system pick a free port, which getLocalPort reads back.
        try (DatagramSocket echo = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            Thread t = new Thread(() -> {
                byte[] b = new byte[2048];
                try {
                    // Returns every datagram to its sender; the loop ends only when
                    // try-with-resources closes the socket and receive throws.
                    while (true) {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        echo.receive(p);
                        echo.send(p);
                    }
                } catch (Exception closed) {
                }
            });
            // Daemon, so a thread still blocked in receive cannot keep the test JVM running.
            t.setDaemon(true);
            t.start();
            assertEquals(OK, local("UDPSocket", "\"call\":\"create\",\"name\":\"cam\",\"ip\":\"127.0.0.1\",\"port\":" + echo.getLocalPort()));
            try {
                // The js object is echoed back, and the onMessage argument carries its members
                // together with the socket's name.
                assertEquals(OK, local("UDPSocket", "\"call\":\"sendJson\",\"name\":\"cam\",\"js\":{\"REQ\":\"Ping\",\"SN\":7}"));
                JSONObject got = arg(AppRun.waitFor("javascript:UDPSocket.onMessage(", 5000));
                assertEquals("cam", got.getString("name"));
                assertEquals("Ping", got.getString("REQ"));
                assertEquals(7, got.getInt("SN"));
            } finally {
                // Destroyed in finally, so a failed assert does not leave the name cam taken.
                local("UDPSocket", "\"call\":\"destroy\",\"name\":\"cam\"");
            }
        }
    }

    @Test
    public void hsudpConnectsSendsDecryptsAndHearsOffline() throws Exception {
        AppRun.start();
        String cid = "VSTESTCAMA00000H";
        String at = "\"cid\":\"" + cid + "\",";
        try (ImiCameraPeer cam = new ImiCameraPeer("127.0.0.1", 0, cid, PWD)) {
            assertEquals(OK, local("HSUDP", at + "\"call\":\"create\",\"ip\":\"127.0.0.1\",\"port\":" + cam.port() + ",\"pwd\":\"" + PWD + "\""));
            try {
                // No session key before the camera answers: nothing is sent.
                assertEquals("{\"errno\":-1}", local("HSUDP", at + "\"call\":\"sendJson\",\"js\":{\"REQ\":\"GetInfo\",\"SN\":2}"));
                assertEquals(OK, local("HSUDP", at + "\"call\":\"connect\""));
                // onConnected comes once the camera has answered; from then on sendJson has a
                // session key and succeeds.
                assertEquals(cid, arg(AppRun.waitFor("javascript:HSUDP.onConnected(", 5000)).getString("cid"));

                assertEquals(OK, local("HSUDP", at + "\"call\":\"sendJson\",\"js\":{\"REQ\":\"GetInfo\",\"SN\":3}"));
                JSONObject msg = arg(AppRun.waitFor("javascript:HSUDP.onMessage(", 5000));
                assertEquals("GetInfo", msg.getString("REQ"));
                assertEquals(3, msg.getInt("SN"));
                // The reply carries the request's REQ and SN together with Errno and the camera's
                // cid.
                assertEquals(0, msg.getInt("Errno"));
                assertEquals(cid, msg.getString("cid"));

                // Going offline must reach the page as onOffline with no page call made.
                cam.offline();
                assertEquals(cid, arg(AppRun.waitFor("javascript:HSUDP.onOffline(", 5000)).getString("cid"));
            } finally {
                assertEquals(OK, local("HSUDP", at + "\"call\":\"destroy\""));
            }
        }
    }

    @Test
    public void imiClientConnectsPassesDataHearsOfflineAndDestroyEndsItsSockets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String cid = "VSTESTCAMA00000I";
        try (ImiCameraPeer cam = new ImiCameraPeer("127.0.0.1", 0, cid, PWD)) {
            // Three server addresses, all the one local peer, so whichever the client tries first
            // reaches it.
            IMIClient.SERVERS = new String[] {"127.0.0.1", "127.0.0.1", "127.0.0.1"};
            IMIClient.SERVER_PORT = cam.port();
            IMIClient client = new IMIClient(app, cid, PWD);
            List<String> heard = new CopyOnWriteArrayList<>();
            client.registerEventHandle(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    // Records each event as its what code, plus ':' and the text of a byte[]
                    // payload, so until can match by prefix, e.g. a data event as
                    // "<MSG_NET_DATA>:{...}".
                    heard.add(m.what + (m.obj instanceof byte[] ? ":" + new String((byte[]) m.obj) : ""));
                }
            });
            Thread.sleep(300); // its sockets' threads resolve the servers before the first keepalive
            until(heard, "" + IMIClient.MSG_STS_CONNECTED);

            client.send(new JSONObject().put("REQ", "GetInfo"));
            // The prefix match needs REQ to be the first key of the reply's JSON text.
            String data = until(heard, IMIClient.MSG_NET_DATA + ":{\"REQ\":\"GetInfo\"");
            JSONObject reply = new JSONObject(data.substring(data.indexOf(':') + 1));
            // No SN was put in the request, yet the reply is checked for SN 1.
            assertEquals(1, reply.getInt("SN"));
            assertEquals(0, reply.getInt("Errno"));

            cam.offline();
            until(heard, "" + IMIClient.MSG_STS_DISCONNECTED);

            client.destroy();
            Thread.sleep(300);
            // Counts what the peer received after destroy and a 300 ms settle; 30 seconds of
            // looper time must then add nothing, so no keepalive or retry outlives destroy.
            int before = cam.received.get();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(10);
            }
            assertEquals("packets after destroy", before, cam.received.get());
        }
    }

    @Test
    public void imiClientTriesTheServerWithTheLowestStoredTtlFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String cid = "VSTESTCAMA00000T";
        try (ImiCameraPeer a = new ImiCameraPeer("127.0.0.1", 0, cid, PWD);
                ImiCameraPeer b = new ImiCameraPeer("127.0.0.2", a.port(), cid, PWD);
                ImiCameraPeer c = new ImiCameraPeer("127.0.0.3", a.port(), cid, PWD)) {
            IMIClient.SERVERS = new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"};
            IMIClient.SERVER_PORT = a.port();
            // Stored connect times per server: 300, 20 and 150 for .1, .2 and .3, so .2 is the one
            // expected first.
            String[] ttl = {"300", "20", "150"};
            for (int i = 0; i < 3; i++) {
                GlobalValue.Write(app, "IMIConnectTTL_" + IMIClient.SERVERS[i], ttl[i]);
                GlobalValue.Write(app, "IMIConnectTME_" + IMIClient.SERVERS[i], "999999999");
            }
            IMIClient client = new IMIClient(app, cid, PWD);
            Thread.sleep(300);
            // Only 200 ms of looper time pass, so just the first attempt is checked: .2 must have
            // received packets and the others none.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(300);
            client.destroy();
            assertEquals(0, a.received.get());
            assertTrue("the 20 ms server was not tried first", b.received.get() > 0);
            assertEquals(0, c.received.get());
        }
    }

    @Test
    public void socketsWhosePortIsClosedEndAndCanBeMadeAgain() throws Exception {
        AppRun.start();
        // Opens and closes a socket only to get a port number with nothing listening on it.
        int closed;
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            closed = s.getLocalPort();
        }
        String udp = "\"name\":\"gone\",\"ip\":\"127.0.0.1\",\"port\":" + closed + ",\"call\":";
        String hs = "\"cid\":\"VSTESTCAMA00000G\",\"ip\":\"127.0.0.1\",\"port\":" + closed + ",\"pwd\":\"" + PWD + "\",\"call\":";
        assertEquals(OK, local("UDPSocket", udp + "\"create\""));
        assertEquals(OK, local("HSUDP", hs + "\"create\""));
        // Create, send and connect all answer OK although nobody listens; the failure only shows
        // later in the receive threads.
        assertEquals(OK, local("UDPSocket", udp + "\"sendJson\",\"js\":{}"));
        assertEquals(OK, local("HSUDP", hs + "\"connect\""));
        // Port unreachable ends each receive; the socket is dropped, so the page can make it again.
        String u = "", h = "";
        // Retries each create every 20 ms, up to 100 times (about 2 s), and keeps an OK once it
        // comes; an OK means the dropped socket's name is free again, since a create on a live
        // HSUDP cid answers errno 5 "exist".
        for (int i = 0; i < 100 && !(u + h).equals(OK + OK); i++) {
            Thread.sleep(20);
            u = OK.equals(u) ? u : local("UDPSocket", udp + "\"create\"");
            h = OK.equals(h) ? h : local("HSUDP", hs + "\"create\"");
        }
        // Destroyed before the asserts, so a failing assert leaves no sockets behind.
        local("UDPSocket", udp + "\"destroy\"");
        local("HSUDP", hs + "\"destroy\"");
        assertEquals(OK, u);
        assertEquals(OK, h);
    }

    @Test
    public void bridgeAnswersUnknownSocketsMissingParamsAndDoubles() throws Exception {
        AppRun.start();
        // Both socket kinds answer a call on an unknown name or cid with the same errno -10000
        // string.
        String noObject = "{\"errno\":-10000,\"msg\":\"no object\"}";
        assertEquals(noObject, local("UDPSocket", "\"call\":\"sendJson\",\"name\":\"nobody\",\"js\":{}"));
        assertEquals(noObject, local("HSUDP", "\"cid\":\"VSTESTCAMA00000N\",\"call\":\"sendJson\",\"js\":{}"));
        // A create missing port and pwd is refused with errno -2.
        assertEquals("{\"errno\":-2,\"msg\":\"param error\"}", local("HSUDP", "\"cid\":\"VSTESTCAMA00000N\",\"call\":\"create\",\"ip\":\"127.0.0.1\""));

        String at = "\"cid\":\"VSTESTCAMA00000N\",";
        String create = at + "\"call\":\"create\",\"ip\":\"127.0.0.1\",\"port\":9,\"pwd\":\"" + PWD + "\"";
        assertEquals(OK, local("HSUDP", create));
        try {
            // A second create with the same cid answers errno 5 "exist"; the first socket stays,
            // and finally destroys it.
            assertEquals("{\"errno\":5,\"msg\":\"exist\"}", local("HSUDP", create));
        } finally {
            local("HSUDP", at + "\"call\":\"destroy\"");
        }
    }
}
