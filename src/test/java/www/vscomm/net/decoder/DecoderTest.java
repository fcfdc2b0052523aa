package www.vscomm.net.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both packages' decoders on the native stand-in, read as their Java callers read the results. */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    /**
     * Begins with the 00 00 00 1 start code; the later bytes show up in the decoded planes at
     * positions the tests check.
     */
    private static final byte[] PACKET = {0, 0, 0, 1, 0x65, 0x11, 0x22, 0x33};

    private static Handler recorder(List<Message> got) {
        return new Handler(Looper.getMainLooper(), m -> {
            // The message is copied because the looper recycles the original after handleMessage
            // returns.
            got.add(Message.obtain(m));
            return true;
        });
    }

    @Test
    public void vscommDecodersGiveAPictureOfTheirSizeForEachPacket() {
        FFmpeg live = new FFmpeg(640, 360);   // the views' decoder: always 1920x1080
        assertEquals(1, live.decoder3(PACKET, 0, PACKET.length));
        // A zero length decodes nothing and gives 0.
        assertEquals(0, live.decoder3(PACKET, 0, 0));
        assertEquals(1920, live.videow);
        byte[] y = new byte[1920 * 1080], u = new byte[1920 * 1080 / 4], v = new byte[1920 * 1080 / 4];
        assertEquals(1, live.getYUVFrame(y, u, v));
        assertEquals(0x65, y[4]);
        // PACKET.length + 5 = 13 falls on position 5 of the second copy, 0x11.
        assertEquals(0x11, y[PACKET.length + 5]);
        // The chroma planes hold 0x80.
        assertEquals((byte) 0x80, u[u.length - 1]);
        // a packet past the end of its buffer is a decode error: the decoder is reset and -1 told
        assertEquals(-1, live.decoder3(PACKET, 4, PACKET.length));
        // After that reset, the 4 bytes from offset 4 fit and decode to one picture.
        assertEquals(1, live.decoder3(PACKET, 4, 4));
        // decoder returns the packet length with 0x01000000 set.
        assertEquals(PACKET.length | 0x01000000, live.decoder(PACKET, 2, PACKET.length));
        live.destroy();
        // destroy clears pobj.
        assertEquals(0, live.pobj);

        FFmpeg planes = new FFmpeg(1280, 720, true);
        assertEquals(PACKET.length | 0x01000000, planes.decoder2yuvframe(PACKET, 0, PACKET.length));
        // With a Y plane of 1920 * 1080, index length - 2 = 2073598 is 6 mod 8, so PACKET[6].
        assertEquals(0x22, planes.y_frame[planes.y_frame.length - 2]);   // 2073600 = 8 * 259200
        // the planes hold the decoder's whole 1920x1080 picture
        assertEquals(0x33, planes.y_frame[1920 * 1080 - 1]);
        assertEquals((byte) 0x80, planes.v_frame[1920 * 1080 / 4 - 1]);
        planes.destroy();

        FFmpegBitmap still = new FFmpegBitmap(32, 24);
        List<Message> got = new ArrayList<>();
        // This decoder returns 0 and hands over its picture as a message once the looper runs.
        assertEquals(0, still.decoder(PACKET, PACKET.length, recorder(got)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(FFmpegBitmap.MSG_PICTURE_OK, got.get(0).what);
        // arg1 equals the decoding object's pobj.
        assertEquals(still.pobj, got.get(0).arg1);
        // Each byte becomes a grey pixel at full alpha: pixel (5,0) takes byte 5, 0x11.
        assertEquals(0xFF111111, still.bitmap.getPixel(5, 0));
        assertEquals(0xFF656565, still.bitmap.getPixel(4, 23));   // row 23 starts at 736 = 92 * 8
        assertEquals(PACKET.length | 0x01000000, still.decoder(PACKET, 0, PACKET.length));
        still.destroy();
    }

    @Test
    public void glinkDecodersAndTheHardwareDecoder() {
        www.glinkwin.com.glink.decoder.FFmpeg hw = new www.glinkwin.com.glink.decoder.FFmpeg(640, 480, true);
        // the codec's first output is its format: a size change, with the size the codec gives
        assertEquals(PACKET.length | 0x02000000, hw.hwdecoder(PACKET, 0, PACKET.length));
        // The size reported is the 640x480 the codec gives, not 1080p.
        assertEquals(640, hw.videow);
        assertEquals(480, hw.videoh);
        // After the format output, the call returns the plain length.
        assertEquals(PACKET.length, hw.hwdecoder(PACKET, 0, PACKET.length));
        assertEquals(1, hw.decoder3(PACKET, 0, PACKET.length));
        assertEquals(PACKET.length | 0x01000000, hw.decoder(PACKET, 0, PACKET.length));
        assertEquals(PACKET.length | 0x01000000, hw.decoder2yuvframe(PACKET, 0, PACKET.length));
        // y_frame[7] is PACKET[7]; here too the plane is a whole 1920x1080 picture.
        assertEquals(0x33, hw.y_frame[7]);
        assertEquals(0x33, hw.y_frame[1920 * 1080 - 1]);   // the whole 1080p picture: 2073600 = 8 * 259200
        hw.destroy();
        www.glinkwin.com.glink.decoder.FFmpeg sw = new www.glinkwin.com.glink.decoder.FFmpeg(640, 480);
        assertEquals(0, sw.hwdecoder(PACKET, 0, PACKET.length));   // no hardware decoder: nothing decoded
        sw.destroy();

        www.glinkwin.com.glink.decoder.FFmpegBitmap still = new www.glinkwin.com.glink.decoder.FFmpegBitmap(16, 16);
        List<Message> got = new ArrayList<>();
        assertEquals(0, still.decoder(PACKET, PACKET.length, recorder(got)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(still.pobj, got.get(0).arg1);
        assertEquals(0xFF000000, still.bitmap.getPixel(0, 0));
        assertEquals(PACKET.length | 0x01000000, still.decoder(PACKET, 0, PACKET.length));
        // pobj is read before destroy so the check can show that it was set and then cleared.
        int pobj = still.pobj;
        still.destroy();
        assertTrue(pobj != 0 && still.pobj == 0);
    }
}
