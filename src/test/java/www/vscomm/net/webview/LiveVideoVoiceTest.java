/*
 * Drives live video and voice jobs through AppRun.call under Robolectric, checking views,
 * requested orientation, static volume and denoise settings, microphone reads, and the audio the
 * app plays. microphone() installs a ShadowAudioRecord source that counts reads and feeds frames
 * of one sample value. It also registers listener, which stores every 48 kHz chunk handed to a
 * ShadowAudioTrack under that track in written. chunksOf() then counts the chunks of a given size
 * that are made of one value. page() waits for, and consumes, the page script that contains given
 * parts, taken from PageShadow.calls. quiet() runs after each test to remove the listener and
 * source and reset HiFiAudioPlay.denoiseMode, since all three are static and would otherwise leak
 * into the next test.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import www.vscomm.net.AudioCam.R;
import www.vscomm.net.audio.HiFiAudioPlay;
import www.vscomm.net.audio.VLinkAudioPlay;
import www.vscomm.net.openes.VLink2DGLFrameRenderer;
import www.vscomm.net.vlink.VLinkVideo2DView;

/** Live video (VLinkVideoDraw.*) and voice (VlinkVoip, AudioEnable, WebRtc.*, PPEXClient sound) from the page. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoVoiceTest {
    /** Bytes each AudioTrack is handed, per track, for those at the given sample rate. */
    private final Map<AudioTrack, List<byte[]>> written = new IdentityHashMap<>();
    /**
     * Called on the app's audio threads, while chunksOf() reads on the test thread, so both sides
     * lock written. The IdentityHashMap keeps each track's chunks apart by object identity.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        // Only 48000 Hz tracks are recorded; chunks written at any other rate are dropped.
        if (format.getSampleRate() == 48000) {
            synchronized (written) {
                written.computeIfAbsent(track, t -> new ArrayList<>()).add(data);
            }
        }
    };
    /**
     * Volatile because the recording thread increments it while the test thread reads it.
     */
    private volatile int micReads;

    /** The phone's microphone: frames of n samples of one value, one every ms milliseconds. */
    private void microphone(short value, int n, int ms) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Counted before the sleep, so a read that gets interrupted still counts.
                micReads++;
                try {
                    // Paces the frames; for example, microphone(1000, 320, 10) yields 320 samples
                    // every 10 ms.
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples, so a recording thread being stopped
                    // is not held up.
                    return 0;
                }
                // Capped at the caller's buffer: with n 320 and size 160, only 160 samples are
                // filled and returned.
                int k = Math.min(n, size);
                for (int i = 0; i < k; i++) audio[offset + i] = value;
                return k;
            }
        });
        // Registered here, so a test that never calls microphone() records no chunks at all.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void quiet() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
        // WebRtc.Create with Mode 1 sets this static to 1, so it is put back to 0 after every
        // test.
        HiFiAudioPlay.denoiseMode = 0;
    }

    private static String ok(String func, String param) {
        String r = AppRun.call(func, param);
        // Using func as the message names the failing job in the assertion output.
        assertEquals(func, "{\"Errno\":0}", r);
        // Runs the main-looper work the job posted, such as view changes and page scripts, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    /** Waits for a script to the page that holds every part; removes and returns it. */
    private static String page(long millis, String... parts) {
        long end = System.currentTimeMillis() + millis;
        // A do-while loop, so the list is searched at least once even when millis is 0.
        do {
            // Idling on every pass lets scripts posted to the main looper reach PageShadow.calls.
            shadowOf(Looper.getMainLooper()).idle();
            // CopyOnWriteArrayList iterates over a snapshot, so removing s inside the loop does
            // not disturb it.
            for (String s : PageShadow.calls) {
                boolean all = true;
                for (String p : parts) all &= s.contains(p);
                if (all) {
                    // The match is removed, so a later wait for the same event can only match a
                    // newer script.
                    PageShadow.calls.remove(s);
                    return s;
                }
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        // Returned after the deadline passes with no match; callers assert it is not null.
        return null;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    private static boolean shown(VLinkVideo2DView v) throws ReflectiveOperationException {
        // Reads the private glRender field by reflection, and then the renderer's showEnable flag.
        Field f = VLinkVideo2DView.class.getDeclaredField("glRender");
        f.setAccessible(true);
        return ((VLink2DGLFrameRenderer) f.get(v)).showEnable;
    }

    /** The longest run of chunks any one 48 kHz track was handed whose samples all equal one of values. */
    private int chunksOf(int bytes, short... values) {
        int best = 0;
        synchronized (written) {
            for (List<byte[]> chunks : written.values()) {
                int n = 0;
                for (byte[] c : chunks) {
                    // Chunks of any other size are skipped; for example, 640 bytes is 320 16-bit
                    // samples.
                    if (c.length != bytes) continue;
                    // Decodes the first sample little-endian: 1000 is 0x03E8, stored as E8 03,
                    // giving 0xE8 | 0x03 << 8 = 1000. Masking only the low byte lets a negative
                    // high byte carry the sign.
                    short s = (short) ((c[0] & 0xff) | c[1] << 8);
                    boolean same = false;
                    for (short v : values) same |= s == v;
                    // Every later sample in the chunk must equal the first one.
                    for (int i = 0; i + 1 < c.length; i += 2) same &= ((c[i] & 0xff) | c[i + 1] << 8) == s;
                    // Each matching chunk in the track's list adds one to that track's count.
                    if (same) n++;
                }
                // The result is the highest count among all tracks.
                best = Math.max(best, n);
            }
        }
        return best;
    }

    @Test
    public void twoVideosFramedScaledHiddenAndOneDestroyedWhileTheOtherStays() throws Exception {
        H5WebView app = AppRun.start().get();
        // Both videos have the same size, with v2 placed 200 px lower.
        ok("VLinkVideoDraw.Create", "{\"ObjSelf\":\"v1\",\"Obj\":\"1001\",\"x\":0,\"y\":0,\"w\":320,\"h\":180}");
        ok("VLinkVideoDraw.Create", "{\"ObjSelf\":\"v2\",\"Obj\":\"1002\",\"x\":0,\"y\":200,\"w\":320,\"h\":180}");
        // Each Create sends its own event, identified by its ObjSelf.
        assertNotNull(page(2000, "VLinkVideoDraw_onEvent", "\"ObjSelf\":\"v1\"", "\"Event\":\"Create\""));
        assertNotNull(page(2000, "VLinkVideoDraw_onEvent", "\"ObjSelf\":\"v2\"", "\"Event\":\"Create\""));
        RelativeLayout videos = app.findViewById(R.id.videoview);
        assertEquals(2, videos.getChildCount());
        // each new video goes first, under the others
        VLinkVideo2DView v2 = (VLinkVideo2DView) videos.getChildAt(0);
        VLinkVideo2DView v1 = (VLinkVideo2DView) videos.getChildAt(1);
        // A newly created video is shown without any SetVisibility call.
        assertTrue(shown(v1));

        // x 10.9 gives leftMargin 10, so fractional positions are truncated. The margins go on the
        // shared container and the size on the view, and landscape 1 requests landscape
        // orientation.
        ok("VLinkVideoDraw.SetFrame", "{\"ObjSelf\":\"v1\",\"x\":10.9,\"y\":20,\"w\":640,\"h\":360,\"landscape\":1}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) videos.getLayoutParams();
        assertEquals(10, frame.leftMargin);
        assertEquals(20, frame.topMargin);
        ViewGroup.LayoutParams size = v1.getLayoutParams();
        assertEquals(640, size.width);
        assertEquals(360, size.height);
        ok("VLinkVideoDraw.SetFrame", "{\"ObjSelf\":\"v1\",\"x\":0,\"y\":0,\"w\":320,\"h\":180,\"landscape\":0}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());

        // Only the Errno 0 reply of SetScale is checked.
        ok("VLinkVideoDraw.SetScale", "{\"ObjSelf\":\"v1\",\"CenterX\":0.25,\"CenterY\":0.75,\"Scale\":2}");
        ok("VLinkVideoDraw.SetVisibility", "{\"ObjSelf\":\"v1\",\"Enable\":0}");
        // Hiding v1 leaves v2 shown, so visibility is held per video.
        assertFalse(shown(v1));
        assertTrue(shown(v2));
        ok("VLinkVideoDraw.SetVisibility", "{\"ObjSelf\":\"v1\",\"Enable\":1}");
        assertTrue(shown(v1));

        ok("VLinkVideoDraw.Destroy", "{\"ObjSelf\":\"v1\"}");
        assertNotNull(page(2000, "VLinkVideoDraw_onEvent", "\"ObjSelf\":\"v1\"", "\"Event\":\"Destroy\""));
        assertEquals(1, videos.getChildCount());
        // The remaining child is the same v2 instance, not a new one.
        assertSame(v2, videos.getChildAt(0));
        assertFalse(shown(v1));
        assertTrue(shown(v2));
        // v1 is gone: its calls change nothing and send no event
        ok("VLinkVideoDraw.Destroy", "{\"ObjSelf\":\"v1\"}");
        assertEquals(1, videos.getChildCount());
        // Destroying the last video empties the container.
        ok("VLinkVideoDraw.Destroy", "{\"ObjSelf\":\"v2\"}");
        assertEquals(0, videos.getChildCount());
    }

    @Test
    public void voiceOpenedSwitchedAndClosedWhileTheDeviceSendsItBack() throws Exception {
        // 320 samples every 10 ms make 640-byte chunks of value 1000.
        microphone((short) 1000, 320, 10);
        AppRun.start();
        ok("VLinkVideoDraw.Create", "{\"ObjSelf\":\"v\",\"Obj\":\"2001\",\"x\":0,\"y\":0,\"w\":320,\"h\":180,"
                + "\"VlinkVoip\":\"VlinkVoip\"}");
        assertNotNull(page(2000, "VLinkVideoDraw_onEvent", "\"Event\":\"Create\""));
        // At 10 ms a frame, 200 ms allows about 20 microphone reads.
        sleep(200);
        assertTrue("the microphone is read while muted", micReads > 0);
        // While muted, no 640-byte chunk of either the first fade step (20) or the full level
        // (1000) reaches a 48 kHz track.
        assertEquals("nothing is sent while muted", 0, chunksOf(640, (short) 20, (short) 1000));

        // Speak 1 sets the static VLinkAudioPlay.audioPlayVol to 30000.
        ok("VLinkVideoDraw.AudioEnable", "{\"ObjSelf\":\"v\",\"Speak\":1,\"Microphone\":1}");
        assertEquals(30000, VLinkAudioPlay.audioPlayVol);
        // the voice fades in (1000/50, /49, ...) and the device sends it back as its sound, which
        // PPEXClient hands to a HiFiAudioPlay; the player tells the page the wave it plays
        long end = System.currentTimeMillis() + 5000;
        while (chunksOf(640, (short) 1000) == 0 && System.currentTimeMillis() < end) sleep(50);
        // 20 is 1000 / 50, the first step of the fade-in.
        assertTrue(chunksOf(640, (short) 20) > 0);
        assertTrue(chunksOf(640, (short) 1000) > 0);
        // The AudioWave event must mention the sample value 1000.
        assertNotNull(page(2000, "AudioDecoder.onEvent", "AudioWave", "1000"));

        // Speak 0 on its own lowers the volume to 1 rather than 0; the microphone is turned off by
        // the next, separate call.
        ok("VLinkVideoDraw.AudioEnable", "{\"ObjSelf\":\"v\",\"Speak\":0}");
        assertEquals(1, VLinkAudioPlay.audioPlayVol);
        ok("VLinkVideoDraw.AudioEnable", "{\"ObjSelf\":\"v\",\"Microphone\":0}");
        // The first 300 ms let chunks already in flight arrive before the count is taken.
        sleep(300);
        int sent = chunksOf(640, (short) 1000);
        sleep(300);
        assertEquals("no voice once the microphone is off", sent, chunksOf(640, (short) 1000));

        ok("VLinkVideoDraw.Destroy", "{\"ObjSelf\":\"v\"}");
        assertNotNull(page(2000, "VLinkVideoDraw_onEvent", "\"Event\":\"Destroy\""));
        // A 100 ms wait lets the destroy finish; after that, reads must stay flat for 200 ms.
        sleep(100);
        int reads = micReads;
        sleep(200);
        assertEquals("the microphone is closed", reads, micReads);
    }

    @Test
    public void playbackOnlyVoiceOpensNoMicrophone() {
        microphone((short) 900, 320, 10);
        AppRun.start();
        // VlinkVoip is "VlinkAudioPlay" here instead of "VlinkVoip".
        ok("VLinkVideoDraw.Create", "{\"ObjSelf\":\"p\",\"Obj\":\"4001\",\"x\":0,\"y\":0,\"w\":320,\"h\":180,"
                + "\"VlinkVoip\":\"VlinkAudioPlay\"}");
        ok("VLinkVideoDraw.AudioEnable", "{\"ObjSelf\":\"p\",\"Speak\":1,\"Microphone\":1}");
        // The volume still follows Speak in playback-only mode.
        assertEquals(30000, VLinkAudioPlay.audioPlayVol);
        ok("VLinkVideoDraw.AudioEnable", "{\"ObjSelf\":\"p\",\"Speak\":0}");
        assertEquals(1, VLinkAudioPlay.audioPlayVol);
        sleep(300);
        // No read happened, even with a source installed and Microphone 1 sent.
        assertEquals("playback only: no microphone", 0, micReads);
        ok("VLinkVideoDraw.Destroy", "{\"ObjSelf\":\"p\"}");
        assertNotNull(page(2000, "VLinkVideoDraw_onEvent", "\"Event\":\"Destroy\""));
    }

    @Test
    public void webRtcModeDenoisesTheDevicesSoundAndTinyChunksKeepPlaying() throws Exception {
        // three samples a frame: 6-byte chunks, under the 8 bytes of the wave display's step
        microphone((short) 700, 3, 2);
        AppRun.start();
        // WebRtc.Create with Mode 1 sets the static HiFiAudioPlay.denoiseMode, which quiet()
        // resets afterwards.
        ok("WebRtc.Create", "{\"Mode\":1}");
        assertEquals(1, HiFiAudioPlay.denoiseMode);
        ok("VLinkVideoDraw.Create", "{\"ObjSelf\":\"w\",\"Obj\":\"3001\",\"x\":0,\"y\":0,\"w\":320,\"h\":180,"
                + "\"VlinkVoip\":\"VlinkVoip\"}");
        // Only Microphone is given; Speak is not set in this test.
        ok("VLinkVideoDraw.AudioEnable", "{\"ObjSelf\":\"w\",\"Microphone\":1}");
        // the denoiser hands back every sample it is given; one player keeps taking chunks
        long end = System.currentTimeMillis() + 6000;
        while (chunksOf(6, (short) 700) < 3 && System.currentTimeMillis() < end) sleep(50);
        assertTrue(chunksOf(6, (short) 700) >= 3);
        ok("VLinkVideoDraw.Destroy", "{\"ObjSelf\":\"w\"}");
        ok("WebRtc.Destroy", "{}");
    }
}
