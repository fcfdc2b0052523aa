/*
 * Stand-in for an IMI camera and the IMI servers that relay to it (203.0.113.1-3:65530, or the
 * camera's own ip/port that the page gives HSUDP), on 127.0.0.1. It speaks the IMI protocol as
 * the app's HSUDP and doorway.IMISocket send it: a 6-byte header (camera id, command; little
 * endian), a plaintext keepalive 0x7838 {"REQ":"KeepAlive","UUID":...} answered by 0x7839 with
 * its own 8-character UUID, after which both sides use the session key md5(CID[16] + password +
 * client UUID + camera UUID) for AES; each encrypted 0x3838 JSON is answered with an encrypted
 * 0x3839 JSON built from it (its fields and "Errno":0). The route test 0x3840 goes back as it
 * came; offline() sends 0x3938 (the camera went offline) to every client it has a session with.
 */
package standin;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import www.vscomm.net.common.AesUtils;

public class ImiCameraPeer implements Closeable {
    private final DatagramSocket sock;
    private final String cid;
    private final String pwd;
    private final String uuid = UUID.randomUUID().toString().substring(0, 8);
    private final Map<SocketAddress, byte[]> keys = new ConcurrentHashMap<>();
    private final Map<SocketAddress, Integer> ncids = new ConcurrentHashMap<>();
    /** Packets it has received. */
    public final AtomicInteger received = new AtomicInteger();

    public ImiCameraPeer(String host, int port, String cid, String pwd) throws Exception {
        this.cid = cid;
        this.pwd = pwd;
        sock = new DatagramSocket(new InetSocketAddress(host, port));
        Thread t = new Thread(this::serve, "ImiCameraPeer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return sock.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (!sock.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
                received.incrementAndGet();
                answer(p.getSocketAddress(), Arrays.copyOf(p.getData(), p.getLength()));
            } catch (Exception e) {
                // closed, or a packet it can't read: it doesn't answer
            }
        }
    }

    private void answer(SocketAddress from, byte[] pkt) throws Exception {
        if (pkt.length <= 6) return;
        ByteBuffer head = ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN);
        int ncid = head.getInt(0);
        int cmd = head.getShort(4) & 0xffff;
        byte[] body = Arrays.copyOfRange(pkt, 6, pkt.length);
        if (cmd == 0x7838) {
            String client = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("UUID");
            byte[] txt = (cid.substring(0, 16) + pwd + client + uuid).getBytes(StandardCharsets.UTF_8);
            keys.put(from, AesUtils.md5(txt));
            ncids.put(from, ncid);
            send(from, ncid, 0x7839, new JSONObject().put("UUID", uuid).toString().getBytes(StandardCharsets.UTF_8));
        } else if (cmd == 0x3838 && keys.containsKey(from)) {
            byte[] key = keys.get(from);
            byte[] plain = AesUtils.aesDecrypt(body, 0, key);
            if (plain == null) return;
            JSONObject reply = new JSONObject(new String(plain, StandardCharsets.UTF_8)).put("Errno", 0);
            send(from, ncid, 0x3839, AesUtils.aesEncrypt(reply.toString().getBytes(StandardCharsets.UTF_8), 0, key));
        } else if (cmd == 0x3840) {
            send(from, ncid, cmd, body);
        }
    }

    /** The camera goes offline: 0x3938 to each client it has a session with. */
    public void offline() throws Exception {
        for (Map.Entry<SocketAddress, Integer> c : ncids.entrySet()) {
            send(c.getKey(), c.getValue(), 0x3938, new JSONObject().put("UUID", uuid).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(SocketAddress to, int ncid, int cmd, byte[] body) throws Exception {
        ByteBuffer pkt = ByteBuffer.allocate(6 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        pkt.putInt(ncid).putShort((short) cmd).put(body);
        sock.send(new DatagramPacket(pkt.array(), pkt.capacity(), to));
    }

    @Override
    public void close() {
        sock.close();
    }
}
