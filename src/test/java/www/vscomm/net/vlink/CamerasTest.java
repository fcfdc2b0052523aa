/*
 * Robolectric tests of the page-facing JSON API and of the VLinkClientGroup camera clients. The
 * page calls through AppRun.call or jscall. Answers to asynchronous calls and notifications from
 * the library arrive as javascript:jsonAsyncCallBack(...) URLs recorded in PageShadow.calls; page
 * polls that list and removes each match so it is counted once. The group instance is shared
 * across tests, so each test makes new CIDs and removes its clients at the end. The last test
 * leaves the page API and checks that the VSMessage queue wakes a reader when a message arrives
 * just as it is about to wait.
 */
package www.vscomm.net.vlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.vscomm.net.webview.AppRun;
import www.vscomm.net.webview.PageShadow;

/** The page's device API (jsonCall, jsonAsyncCall, native notifications) and its cameras (VLinkClientGroup). */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    private static final String CALLBACK = "javascript:jsonAsyncCallBack(";
    /**
     * Appended to each CID, so two CIDs built within the same nanoTime remainder still differ.
     */
    private static int serial;

    /** A CID of its own for each client, since the group outlives each test's app. */
    private static String cid() {
        return "VSTB" + System.nanoTime() % 1000000 + "ABC" + (serial++);
    }

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /** Runs the main looper until the page gets a jsonAsyncCallBack with this Func (and Param.CID, Param.Event when given). */
    private static JSONObject page(String func, String cid, String event, long millis) throws Exception {
        // The do-while polls at least once, even with a short wait, and gives null if nothing
        // matched by the deadline; callers use that null to show a callback never came.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : PageShadow.calls) {
                if (!s.startsWith(CALLBACK))
                    continue;
                // The prefix and the closing parenthesis are stripped to leave the callback's
                // JSON.
                JSONObject j = json(s.substring(CALLBACK.length(), s.length() - 1));
                JSONObject p = j.optJSONObject("Param");
                // A null cid or event matches anything; with a cid given, a callback that has no
                // Param fails the test instead of throwing.
                if (func.equals(j.optString("Func")) && (cid == null || p != null && cid.equals(p.optString("CID")))
                        && (event == null || event.equals(p.optString("Event")))) {
                    // Removing the match means each callback is consumed once; returning at once
                    // keeps the for-each loop off the changed list.
                    PageShadow.calls.remove(s);
                    return j;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static JSONObject linkEvent(String cid, String event) throws Exception {
        return page("VLinkClient.onEvent", cid, event, 5000);
    }

    private static JSONObject call(String func, String param) throws Exception {
        return json(AppRun.call("VLinkClientGroup." + func, param));
    }

    private static JSONObject add(String cid) throws Exception {
        // The device's Pwd is what clients() reads back as p2ppwd.
        return call("addClient", "{\"Device\":{\"CID\":\"" + cid + "\",\"Pwd\":\"pw" + cid + "\",\"uuid\":\"u-" + cid
                + "\"},\"UUID\":{\"user\":\"tester\"}}");
    }

    private static JSONObject device(String cid, String more) throws Exception {
        return json("{\"Device\":{\"CID\":\"" + cid + "\"}" + more + "}");
    }

    private static JSONObject connect(String cid, int enable) throws Exception {
        return call("connectEnable", device(cid, ",\"Enable\":" + enable).toString());
    }

    private static JSONObject sendJson(String cid, JSONObject transmit) throws Exception {
        JSONObject p = new JSONObject().put("CID", cid).put("Transmit", transmit);
        return call("sendJson", p.toString());
    }

    private static List<String> clients() throws Exception {
        JSONObject r = call("getClients", "{}");
        assertEquals("VLinkClientGroup.getClients", r.getString("Func"));
        assertEquals(0, r.getInt("Errno"));
        List<String> cids = new ArrayList<String>();
        JSONArray a = r.getJSONObject("Param").getJSONArray("Device");
        for (int i = 0; i < a.length(); i++)
            cids.add(a.getJSONObject(i).getString("CID") + "/" + a.getJSONObject(i).getString("p2ppwd"));
        return cids;
    }

    @Test
    public void deviceApiAnswersThePageAndTheLibraryNotifiesIt() throws Exception {
        AppRun.start();
        JSONObject init = page("VLinkClient.GlobalInit", null, null, 5000);
        assertNotNull("the notification the library queued at its start", init);
        assertEquals(86116808, init.getJSONObject("Param").getInt("Port"));

        // Param holds a nested array with a float and an escaped quote; the answer echoes Func
        // with Errno 0.
        JSONObject r = json(AppRun.jscall().jsonCall("{\"Func\":\"DevApi.GetInfo\",\"Param\":{\"A\":[1,2.5e3,\"x\\\"y\"]}}"));
        assertEquals("DevApi.GetInfo", r.getString("Func"));
        assertEquals(0, r.getInt("Errno"));

        // jsonAsyncCall returns {} at once; the real answer arrives later as a callback under the
        // same Func.
        assertEquals("{}", AppRun.jscall().jsonAsyncCall("{\"Func\":\"DevApi.SetTime\",\"Param\":{\"T\":1}}"));
        JSONObject async = page("DevApi.SetTime", null, null, 5000);
        assertNotNull(async);
        assertEquals(0, async.getInt("Errno"));

        // Text that is not JSON, and a JSON array in place of an object, both give Errno -1002401.
        for (String bad : new String[] {"not json", "[1,2]"})
            assertEquals(bad, -1002401, json(AppRun.jscall().jsonCall(bad)).getInt("Errno"));
    }

    @Test
    public void camerasAreAddedListedConnectedSentToAndRemoved() throws Exception {
        AppRun.start();
        String a = cid(), b = cid();
        assertEquals(0, add(a).getInt("Errno"));
        // A new client reports MSG_STS_DISCONNECTED before anything else is done with it.
        assertNotNull(linkEvent(a, "MSG_STS_DISCONNECTED"));
        assertEquals(0, add(b).getInt("Errno"));
        assertNotNull(linkEvent(b, "MSG_STS_DISCONNECTED"));
        assertTrue(clients().contains(a + "/pw" + a));
        assertTrue(clients().contains(b + "/pw" + b));

        assertEquals(0, connect(a, 1).getInt("Errno"));
        assertNotNull(linkEvent(a, "MSG_STS_CONNECTED"));

        JSONObject transmit = json("{\"REQ\":\"MotorCtrl\",\"Name\":\"left\",\"Steps\":3}");
        // For a connected client, sendJson's Errno is the number of bytes sent: the JSON text plus
        // 5, the header size also used when frames are built by hand below.
        assertEquals(transmit.toString().getBytes().length + 5, sendJson(a, transmit).getInt("Errno"));
        JSONObject back = linkEvent(a, "TAGID_JSON");
        assertNotNull(back);
        // The frame sent comes back as a TAGID_JSON event whose Transmit matches it exactly.
        assertEquals(transmit.toString(), back.getJSONObject("Param").getJSONObject("Transmit").toString());

        JSONArray member = new JSONArray("[{\"User\":\"ann\"},{\"User\":\"bob\"}]");
        assertEquals(0, call("syncSharedDevice", device(a, ",\"Member\":" + member).toString()).getInt("Errno"));
        back = linkEvent(a, "TAGID_JSON");
        assertNotNull(back);
        // The page's Member array is wrapped by VLinkCommand.syncSharedDevice before it is sent.
        assertEquals(VLinkCommand.syncSharedDevice(member).toString(),
                back.getJSONObject("Param").getJSONObject("Transmit").toString());

        assertEquals(0, call("removeClient", device(a, "").toString()).getInt("Errno"));
        assertFalse(clients().contains(a + "/pw" + a));
        // Removing one client leaves the other listed.
        assertTrue(clients().contains(b + "/pw" + b));
        call("removeClient", device(b, "").toString());
    }

    /** sendJson to a client that is not connected: Errno 0 and nothing goes out; the same after a disconnect. */
    @Test
    public void linkEventsMakeTheClientsStateAndReachItsHandlers() throws Exception {
        AppRun.start();
        String a = cid();
        add(a);
        assertNotNull(linkEvent(a, "MSG_STS_DISCONNECTED"));
        JSONObject transmit = json("{\"REQ\":\"Ping\"}");
        assertEquals(0, sendJson(a, transmit).getInt("Errno"));
        // connectEnable without an Enable field is refused with -1024.
        assertEquals(-1024, call("connectEnable", device(a, "").toString()).getInt("Errno"));

        final List<Message> got = new ArrayList<Message>();
        VLinkClientGroup.getInstance().getClient(a).registerEventHandle(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        });
        connect(a, 1);
        assertNotNull(linkEvent(a, "MSG_STS_CONNECTED"));
        assertEquals(VLinkClient.MSG_CONNECTED, got.get(0).what);
        // The registered handler sees MSG_CONNECTED first, with a nonzero arg1.
        assertTrue(got.get(0).arg1 != 0);

        connect(a, 0);
        assertNotNull(linkEvent(a, "MSG_STS_DISCONNECTED"));
        assertEquals(VLinkClient.MSG_DISCONNECTED, got.get(1).what);
        assertEquals(0, sendJson(a, transmit).getInt("Errno"));
        // A 500 ms wait with no TAGID_JSON callback shows the send after disconnecting went
        // nowhere.
        assertNull("nothing was sent", page("VLinkClient.onEvent", a, "TAGID_JSON", 500));
        call("removeClient", device(a, "").toString());
    }

    /** The library may hand several frames in one data event: each JSON frame reaches the page. */
    @Test
    public void everyJsonFrameOfADataEventReachesThePage() throws Exception {
        AppRun.start();
        String a = cid();
        add(a);
        byte[] one = "{\"RES\":\"First\",\"Pad\":\"0123456789\"}".getBytes();
        byte[] two = "{\"RES\":\"Second\"}".getBytes();
        // Room for two frames, each a 5-byte header plus its payload.
        byte[] data = new byte[10 + one.length + two.length];
        int at = 0;
        for (byte[] p : new byte[][] {one, two}) {
            data[at] = VLinkClient.TAGID_JSON;
            data[at + 2] = (byte) 0x80;
            data[at + 3] = (byte) p.length;
            System.arraycopy(p, 0, data, at + 5, p.length);
            // Each header has the tag at byte 0, 0x80 at byte 2 and the payload length at byte 3,
            // which fits one byte for these payloads; the payload starts at byte 5.
            at += 5 + p.length;
        }
        Method onEvent = VLinkClient.class.getDeclaredMethod("onEvent", int.class, int.class, byte[].class, int.class);
        onEvent.setAccessible(true);
        // The private onEvent is called directly with both frames in one buffer, as a single data
        // event.
        onEvent.invoke(VLinkClientGroup.getInstance().getClient(a), 7, 0, data, data.length);
        assertEquals("First", linkEvent(a, "TAGID_JSON").getJSONObject("Param").getJSONObject("Transmit").getString("RES"));
        JSONObject second = linkEvent(a, "TAGID_JSON");
        assertNotNull(second);
        assertEquals("Second", second.getJSONObject("Param").getJSONObject("Transmit").getString("RES"));
        call("removeClient", device(a, "").toString());
    }

    /** A stream listener removed and added again before the next data event still gets that data's frames. */
    @Test
    public void aListenerAddedBackAfterItsRemovalGetsTheFrames() throws Exception {
        AppRun.start();
        String a = cid();
        add(a);
        connect(a, 1);
        assertNotNull(linkEvent(a, "MSG_STS_CONNECTED"));
        VLinkClient c = VLinkClientGroup.getInstance().getClient(a);
        final List<Byte> tags = new ArrayList<Byte>();
        VLinkClient.OnStreamRecvedListener l = (cs, frame) -> tags.add(frame.tag);
        c.addOnStreamRecvedListener(l);
        c.removeOnStreamRecvedListener(l);
        // Adding, removing and re-adding the same listener must leave exactly one registration, so
        // one Ping reply records exactly one tag.
        c.addOnStreamRecvedListener(l);
        sendJson(a, json("{\"REQ\":\"Ping\"}"));
        assertNotNull(linkEvent(a, "TAGID_JSON"));
        assertEquals(1, tags.size());
        assertEquals(VLinkClient.TAGID_JSON, (byte) tags.get(0));
        call("removeClient", device(a, "").toString());
    }

    /** The page's message queue: a message sent after its reader found the queue empty, but before it waits, wakes it. */
    @Test
    public void aMessageSentAsTheReaderGoesToWaitReachesIt() throws Exception {
        final VSMessage queue = new VSMessage(8);
        Field f = VSMessage.class.getDeclaredField("lock");
        f.setAccessible(true);
        // The queue's private lock is fetched so the test can decide when the reader gets past it.
        ReentrantLock lock = (ReentrantLock) f.get(queue);
        final VSMessage.Message got = new VSMessage.Message();
        Thread reader = new Thread(() -> queue.waitMessage(got));
        reader.setDaemon(true);
        // The lock is held before the reader starts, so the reader blocks on it inside
        // waitMessage.
        lock.lock();
        reader.start();
        // hasQueuedThread turns true once the reader is parked waiting for this lock.
        while (!lock.hasQueuedThread(reader))
            Thread.sleep(1);
        // This thread still holds the lock, so the message is queued while the reader is blocked
        // and before it can check the queue.
        queue.sendMessage(3, 0, "{}");
        lock.unlock();
        // A reader that missed the message would still be waiting after 500 ms, and got would keep
        // its default what of 0.
        reader.join(500);
        assertEquals(3, got.what);
        assertEquals("{}", got.obj);
    }
}
