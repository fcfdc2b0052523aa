/*
 * Robolectric tests for Bluetooth LE provisioning driven from the web page, and for BLECFG's
 * byte-exact frame builders. The first test walks the whole path. The page creates the BLEConfig
 * object and enables scanning, and advertisements are fed in and filtered. The app then connects
 * through a Camera that sits between the shadow gatt and the app's callback and records every
 * write. Finally a JSON text goes out in 20-byte writes, and the reply comes back reassembled from
 * notifications. The other tests check frame bytes and CRCs for remote, door, password and
 * MD5-signed commands, the joining of multi-packet replies, and the saving and reading back of the
 * gatt holder. The static helpers build devices, scan records and byte arrays, compute the CRC bit
 * by bit, and poll the page's recorded calls for events.
 */
package www.vscomm.net.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import www.vscomm.net.webview.AppRun;
import www.vscomm.net.webview.H5WebView;
import www.vscomm.net.webview.PageShadow;

/** Job 13: Bluetooth provisioning from the page, and BLECFG's door-lock packet builders. */
@RunWith(RobolectricTestRunner.class)
public class BleConfigTest {

    /** The camera's end of the link: keeps what the phone writes, hands the rest to the app. */
    static class Camera extends BluetoothGattCallback {
        /**
         * Set by the connection interceptor to the gatt the app opened.
         */
        BluetoothGatt gatt;
        /**
         * The app's own callback, kept so that each event can still reach it after the Camera has
         * taken its place on the gatt.
         */
        BluetoothGattCallback app;
        /**
         * Every written chunk in order; compared as a whole against the zero-padded payload.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Completed writes so far; the test polls this to know when sending has finished.
         */
        int writes;

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // At callback time the characteristic holds the chunk just written, so appending it
            // here rebuilds the sent stream in order.
            written.write(c.getValue(), 0, c.getValue().length);
            writes++;
            // The app still receives every write completion, just as it would with no Camera in
            // between.
            app.onCharacteristicWrite(g, c, status);
        }
    }

    @Test
    public void pageScansConnectsSendsAndHearsTheCamera() throws Exception {
        Field one = BLE.class.getDeclaredField("singleton"); // a BLE of this test's own app
        one.setAccessible(true);
        // With the field null, the next getInstance builds a new BLE, so no device list or adapter
        // carries over from an earlier test.
        one.set(null, null);
        H5WebView activity = AppRun.start().get();

        // Create answers at once, and its first event is an empty name list, sent before any scan
        // has run.
        assertEquals("{\"Errno\":0}", AppRun.call("BLEConfig.Create", "{}"));
        assertEquals(0, event("BDNames").getJSONArray("BDNames").length());
        assertNotNull(activity.bleConfig);
        // Create also asks for fine location, which the shadow activity records as the last
        // permission requested.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        BLE ble = BLE.getInstance(activity);
        BluetoothAdapter adapter = ble.mBluetoothAdapter;
        AppRun.call("BLEConfig.ScanEnable", "{\"Enable\":1}");
        // Scanning is started away from the calling thread, so this loop idles the main looper and
        // sleeps until the shadow adapter holds a scan callback, giving up after 300 rounds of
        // about 10 ms.
        for (int i = 0; i < 300 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice room = device(adapter, "C0:00:00:00:00:01", "NetCam-客厅");
        BluetoothDevice door = device(adapter, "C0:00:00:00:00:02", "DoorW-0002");
        BluetoothDevice band = device(adapter, "C0:00:00:00:00:03", "Mi Band 5");
        // flags, then manufacturer data: ver, 2 unread bytes, SIM, registration, 4G, battery
        scan.onLeScan(room, -50, advert(0x12, 1, 2, 1, 85));
        scan.onLeScan(door, -60, advert(0x11, 0, 0, 0, 40));
        // An all-zero record under a name like neither camera's; the event below expects only the
        // other two names.
        scan.onLeScan(band, -40, new byte[62]);

        // event waits for a name-list event that mentions both accepted devices. Their order in
        // the array is not fixed, so the camera entry is picked by its name.
        JSONArray names = event("NetCam-客厅", "DoorW-0002").getJSONArray("BDNames");
        assertEquals(2, names.length());
        JSONObject cam = names.getJSONObject(0).getString("Name").equals("DoorW-0002")
                ? names.getJSONObject(1) : names.getJSONObject(0);
        // Every field comes from the room record built above: Ver 18 is the 0x12 given to advert,
        // then SIM 1, registration 2, 4G 1 and battery 85.
        assertEquals("{\"Name\":\"NetCam-客厅\",\"Battery\":85,\"Ver\":18,\"G4Connected\":1,"
                + "\"G4Sim\":1,\"G4CGREG\":2,\"Date\":0}", cam.toString());
        JSONArray got = new JSONObject(AppRun.call("BLEConfig.GetBDName", "{}")).getJSONArray("BDNames");
        assertEquals(new HashSet<>(Arrays.asList("NetCam-客厅", "DoorW-0002")),
                new HashSet<>(Arrays.asList(got.getString(0), got.getString(1))));
        // the ageing thread counts a seen device down once a second while scanning
        for (int i = 0; i < 300 && ble.mLeDevices.get(0).activeTicks == 9; i++)
            Thread.sleep(10);
        // The loop above waits while the count is still 9, its value for a freshly seen device;
        // anything lower shows the ageing thread ran at least once within about 3 seconds.
        assertTrue(ble.mLeDevices.get(0).activeTicks < 9);

        // A primary service with one write-without-response, notify characteristic and its 0x2902
        // client configuration descriptor, offered to the app at discovery.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        Camera camera = new Camera();
        // Runs when the app connects. It swaps the gatt's callback for the Camera, keeping the
        // original for forwarding, and makes the service discoverable.
        shadowOf(room).setGattConnectionInterceptor(g -> {
            camera.gatt = g;
            camera.app = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(camera);
            shadowOf(g).addDiscoverableService(service);
        });
        // Connect only starts the link; the connected state reaches the page after the simulated
        // state change below.
        assertEquals("{\"Errno\":0,\"Connect\":1}", AppRun.call("BLEConfig.Connect", "{\"Name\":\"NetCam-客厅\"}"));
        shadowOf(room).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, event("\"ConnectStatus\":1").getInt("ConnectStatus"));
        // After connecting, the app has set the characteristic's write type to no-response.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, ch.getWriteType());

        String text = "{\"SSID\":\"家里的WiFi\",\"PWD\":\"12345678\"}";
        AppRun.call("BLEConfig.TTS", new JSONObject().put("Data", text).toString());
        byte[] sent = (text + "\n").getBytes(StandardCharsets.UTF_8); // 45 bytes: 3 writes of 20
        // Writes are driven from the main looper, so looper time is advanced 10 ms at a time until
        // three completions have come in.
        for (int i = 0; i < 300 && camera.writes < 3; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(3, camera.writes);
        // The last write still carries 20 bytes, so the recorded stream is the payload padded with
        // zeros to 60.
        assertArrayEquals(Arrays.copyOf(sent, 60), camera.written.toByteArray());

        // the reply in 20-byte notifications; the first ends inside 家 (E5 AE B6)
        byte[] reply = Arrays.copyOf("{\"Errno\":0,\"SSID\":\"家里的WiFi\"}\r\n".getBytes(StandardCharsets.UTF_8), 40);
        // Each 20-byte slice is delivered as a notification through the app's original callback,
        // trailing zero padding included.
        for (int at = 0; at < reply.length; at += 20) {
            ch.setValue(Arrays.copyOfRange(reply, at, at + 20));
            camera.app.onCharacteristicChanged(camera.gatt, ch);
        }
        // The page gets the line without its CR LF, decoded only after the split character was
        // joined across two notifications.
        assertEquals("{\"Errno\":0,\"SSID\":\"家里的WiFi\"}", event("SSID").toString());

        shadowOf(room).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(0, event("\"ConnectStatus\":0").getInt("ConnectStatus"));
        // On disconnect the page hears status 0 and the app has closed its gatt.
        assertTrue(shadowOf(camera.gatt).isClosed());

        assertEquals("{\"Errno\":0}", AppRun.call("BLEConfig.Destroy", "{}"));
        // Destroy's release of activity.bleConfig happens on the main looper, so the looper is run
        // before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.bleConfig);
        // After Destroy, GetBDName answers with Errno alone and no name list.
        assertEquals("{\"Errno\":0}", AppRun.call("BLEConfig.GetBDName", "{}"));
    }

    /** The group index wraps at 240 (Remote*) and 0x70 (door status); mkNewCmd's fields read back. */
    @Test
    public void remoteAndDoorCommandsCarryTheirCrc() {
        // Each CRC: crc = table[byte ^ crc] over the bytes, then ~crc. table[i] is the XOR of
        // FE FF FD F9 F1 E1 C1 81 for bits 0..7 of i, e.g. table[EF] = FE^FF^FD^F9^E1^C1^81 = A4.
        BLECFG.gdoor_index = (byte) 239;
        // RemoteMakeCommand fills a 5-byte frame and returns its length.
        byte[] d = new byte[5];
        assertEquals(5, BLECFG.RemoteMakeCommand((byte) 0x01, d));
        // 00 EF 01: 00->00, EF->A4, 01^A4=A5->63; ~63=9C
        assertArrayEquals(bytes(0xAA, 0x00, 0xEF, 0x01, 0x9C), d);
        assertEquals(5, BLECFG.RemoteMakeReadStatusCommand(d));
        // 00 01 82: 00->00, 01->FE, 82^FE=7C->D5; ~D5=2A
        assertArrayEquals(bytes(0xAA, 0x00, 0x01, 0x82, 0x2A), d);

        BLECFG.gdoor_index = 0x6F;
        // 00 55 00 6F 82: 00->00, 55->33, 00^33=33->11, 6F^11=7E->2A, 82^2A=A8->99; ~99=66
        assertArrayEquals(bytes(0x00, 0x55, 0x00, 0x6F, 0x82, 0x66), BLECFG.bleMakeReadDoorStatus());
        // The door builder used 0x6F and then moved the index on; 0x70 wraps it to 0.
        assertEquals(0, BLECFG.gdoor_index);

        byte[] frame = BLECFG.mkNewCmd((byte) 0x85);
        // A 12-byte frame whose group address, source address and command IOTDevice parses back
        // out below.
        assertArrayEquals(bytes(10, 0, 1, 0, 0x00, 0x10, 0x0A, 0x00, 0x00, 0x01, 0x85, 0), frame);
        BLECFG.IOTDevice dev = new BLECFG.IOTDevice(frame);
        assertEquals(0x0100000A, dev.groupaddr);
        assertEquals(0x1000, dev.srcaddr);
        // The command byte 0x85 reads back without its 0x80 bit.
        assertEquals(0x05, dev.cmd);
    }

    /** Password commands, and the two signed with MD5 (secure command wraps its index at 0xE0). */
    @Test
    public void passwordAndSecureCommandsCarryTheirCrc() throws Exception {
        byte[] pwd = "1234".getBytes();
        // Sets the password that the MD5-signed frames later include; the key-request check copies
        // it into the signed bytes at offset 5.
        BLECFG.initPwd(pwd);
        BLECFG.gdoor_index = 0x11;
        byte[] c = new byte[64];
        // Length 10: the 5-byte header, the 4 password bytes and the CRC.
        assertEquals(10, BLECFG.bleMakeSetPwdCommandEx(c, pwd));
        // 00->00, 55->33, 04^33=37->EC, 11^EC=FD->AA, F8^AA=52->CF, 31^CF=FE->AB, 32^AB=99->77,
        // 33^77=44->3C, 34^3C=08->F9; ~F9=06
        assertArrayEquals(bytes(0x00, 0x55, 0x04, 0x11, 0xF8, '1', '2', '3', '4', 0x06), Arrays.copyOf(c, 10));
        // The plain variant pads the password with zeros to 16 bytes, giving 22. Its index byte
        // reads 12, one past the 11 the previous builder used.
        assertEquals(22, BLECFG.bleMakeSetPwdCommand(c, pwd));
        // 00->00, 55->33, 10^33=23->E0, 12^E0=F2->AF, F8^AF=57->CC, 31^CC=FD->AA, 32^AA=98->89,
        // 33^89=BA->97, 34^97=A3->61, then twelve 00: DE 4A C7 BC 95 73 D0 B1 6F 25 E2 5E; ~5E=A1
        assertArrayEquals(bytes(0x00, 0x55, 0x10, 0x12, 0xF8, '1', '2', '3', '4', 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0xA1), Arrays.copyOf(c, 22));

        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++)
            key[i] = (byte) i;
        BLECFG.bleRecvCommandRequestKey(key, 0, 16, null); // the lock's key; secureIndex 1
        // 0xDF sits one below the 0xE0 wrap, so the frame carries DF and the index reads 0
        // afterwards.
        BLECFG.gdoor_index = (byte) 0xDF;
        assertEquals(24, BLECFG.bleMakeSecureCommand(c, BLECFG.DOOR_CMD_READ));
        // MD5 of 01 55 00 DF 02 '1234' 00x12 01 00 00..0F (md5sum) = 35265caf0fdf6e9e73c327face7b8d2d;
        // the CRC of the first 23 bytes, by the table rule above: 02
        assertArrayEquals(bytes(0x01, 0x55, 0x00, 0xDF, 0x02, 0x35, 0x26, 0x5c, 0xaf, 0x0f, 0xdf, 0x6e, 0x9e,
                0x73, 0xc3, 0x27, 0xfa, 0xce, 0x7b, 0x8d, 0x2d, 0x01, 0x00, 0x02), Arrays.copyOf(c, 24));
        assertEquals(0, BLECFG.gdoor_index);

        assertEquals(24, BLECFG.bleMakeCommandRequestKey(c)); // bytes 21, 22 are random
        // Two bytes of the frame are random, so the signed bytes are rebuilt from the frame
        // itself. The first 23 bytes are taken, with the password zero-padded into the 16-byte
        // digest slot, and then the MD5 in bytes 5 to 20 and the CRC at byte 23 are checked.
        byte[] signed = Arrays.copyOf(c, 23);
        System.arraycopy(Arrays.copyOf(pwd, 16), 0, signed, 5, 16);
        assertArrayEquals(bytes(0x01, 0x55, 0x00, 0x00, 0xC6), Arrays.copyOf(c, 5));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(signed), Arrays.copyOfRange(c, 5, 21));
        assertEquals(crc8(c, 23), c[23]);
    }

    /** A 64-byte reply (MD5 flag, length 36) fills four 19-byte slots and is handed on whole. */
    @Test
    public void fourPacketReplyIsJoined() throws Exception {
        byte[] msg = new byte[64];
        for (int i = 0; i < msg.length; i++)
            msg[i] = (byte) i;
        // Header: the MD5 flag 0x01, 0x55, length 36, index 0x22 and the read command. The rest
        // keeps the 0 to 63 pattern so every position is recognisable.
        System.arraycopy(bytes(0x01, 0x55, 36, 0x22, BLECFG.DOOR_CMD_READ), 0, msg, 0, 5);
        Field index = BLECFG.class.getDeclaredField("blePackIndex");
        index.setAccessible(true);
        // blePackIndex is static reassembly state; it is reset so that leftovers from earlier
        // calls cannot affect this run.
        index.set(null, (byte) 0);
        List<Message> got = new ArrayList<>();
        Handler door = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // The message is copied because the looper recycles the original after dispatch.
                got.add(Message.obtain(m));
            }
        };
        // Slices start at 0, 19, 38 and 57; the last holds 64 - 57 = 7 bytes, although copyOfRange
        // pads the array to 19.
        for (int at = 0; at < 64; at += 19) {
            byte[] p = BLECFG.bleMakePacket(at == 0, Arrays.copyOfRange(msg, at, at + 19), Math.min(19, 64 - at));
            // The first packet's leading byte is 0x80, and later ones carry their slot number 1, 2
            // or 3.
            assertEquals(at == 0 ? 0x80 : at / 19, p[0] & 0xFF);
            // bleRecvPacket returns 0 while parts are still missing, and 1 for the fourth packet,
            // which completes the message.
            assertEquals(at < 57 ? 0 : 1, BLECFG.bleRecvPacket(p, p.length, door));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        // One message for the whole reply, with what 108 and the read bytes under the DOOR_READ
        // key.
        assertEquals(108, got.get(0).what);
        assertArrayEquals(Arrays.copyOfRange(msg, 1, 20), got.get(0).getData().getByteArray("DOOR_READ"));
    }

    /** The gatt holder, with a live gatt in it, is saved as text and read back (the gatt left out). */
    @Test
    public void gattHolderIsSavedAndReadBack() throws Exception {
        BluetoothLeClass le = new BluetoothLeClass(RuntimeEnvironment.getApplication());
        SYWBluetoothGatt held = new SYWBluetoothGatt();
        // A shadow gatt for a remote address is put in the holder, so serialising has to cope with
        // a live gatt field.
        held.gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:01"));
        Method save = BluetoothLeClass.class.getDeclaredMethod("serialize", SYWBluetoothGatt.class);
        Method read = BluetoothLeClass.class.getDeclaredMethod("deSerialization", String.class);
        save.setAccessible(true);
        // serialize and deSerialization are private, so they are reached through reflection.
        read.setAccessible(true);
        le.saveObject((String) save.invoke(le, held));
        // A round trip through saveObject and getObject gives back a holder whose gatt is null.
        assertNull(((SYWBluetoothGatt) read.invoke(le, le.getObject())).gatt);
    }

    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        // Gets the adapter's device for the address and sets the name the shadow reports to scan
        // callbacks.
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    static byte[] advert(int ver, int sim, int step, int g4, int battery) {
        // A 62-byte scan record holds a flags structure (02 01 06) and then a
        // manufacturer-specific structure, length 8 with type FF, carrying seven data bytes.
        // Everything after byte 11 stays zero.
        byte[] r = new byte[62];
        System.arraycopy(bytes(0x02, 0x01, 0x06, 0x08, 0xFF, ver, 0, 0, sim, step, g4, battery), 0, r, 0, 12);
        return r;
    }

    static byte[] bytes(int... v) {
        // Each int is narrowed to a byte, so values above 127 such as 0xAA can be written
        // unsigned.
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    /** CRC-8 bit by bit: reflected polynomial 0x81, start 0, result inverted (what the table holds). */
    static byte crc8(byte[] b, int n) {
        int c = 0;
        for (int i = 0; i < n; i++) {
            c ^= b[i] & 0xFF;
            // Each bit is shifted out from the low end, XORing in 0x81 whenever a 1 drops off. A
            // single 00 byte leaves c at 0, and the result is FF.
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? (c >>> 1) ^ 0x81 : c >>> 1;
        }
        return (byte) ~c;
    }

    /** Runs the main looper until the page gets a BLEConfig_onEvent holding all needles; its Param. */
    static JSONObject event(String... needles) throws Exception {
        // Up to 500 rounds of 10 ms of looper time plus a 10 ms real sleep: events posted from
        // background threads need real time, and those on the main looper need it idled.
        for (int t = 0; t < 500; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (String s : PageShadow.calls) {
                boolean all = s.startsWith("javascript:jsonAsyncCallBack(") && s.contains("BLEConfig_onEvent");
                for (String n : needles)
                    all &= s.contains(n);
                if (all) {
                    // The matched call is removed so a later wait cannot match it again; returning
                    // right after keeps the loop off the changed list.
                    PageShadow.calls.remove(s);
                    // The prefix and the closing parenthesis are stripped to leave the callback's
                    // JSON argument.
                    String json = s.substring("javascript:jsonAsyncCallBack(".length(), s.length() - 1);
                    return new JSONObject(json).getJSONObject("Param");
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no BLEConfig_onEvent with " + Arrays.toString(needles));
    }
}
