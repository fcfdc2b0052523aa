/*
 * Plays 16-bit PCM audio that callers push in. fillAudioBytes cuts it into 50 ms chunks on a
 * shared queue, and a worker thread started by open drains that queue into an AudioTrack,
 * optionally through a native denoiser. The worker also reports to the web page through
 * JavaScriptMethod.onNotify: sampled wave values, and every half second the date of the current
 * chunk and the seconds still queued. The track starts paused, so play() must be called before
 * anything is heard. After three seconds with no data, or after destroy(), the worker stops,
 * empties the queue and releases the track, and this object then ignores further audio.
 */
package www.vscomm.net.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.vlink.VLinkVoip;
import www.vscomm.net.webview.JavaScriptMethod;

public class HiFiAudioPlay {
    static boolean wrtcinit = false;

    private int mOutBufferSize = 0;
    private AudioTrack mAudioTrack = null;
    private volatile boolean isRun = true;

    /**
     * Both counters count 16-bit samples, not bytes, so writeLens minus readLens is the amount of
     * audio still waiting.
     */
    private long readLens = 0;
    private volatile long writeLens = 0;
    public volatile boolean audioEnable = false;

    public int chs;

    /**
     * This is static, so one setting applies to every instance at once. Zero writes chunks as they
     * are; any other value sends them through VLinkVoip.WebrtcDenoise first.
     */
    public static int denoiseMode = 0;

    Queue<PCMData> queue = new LinkedList<PCMData>();

    boolean clearBufferEnable = false;

    int bytesof50ms = 0;
    int skipsamples = 0;

    /**
     * Each chunk copies its slice of the caller's array, so the caller may reuse its buffer as
     * soon as fillAudioBytes returns.
     */
    class PCMData {
        long date;
        byte[] buffer;

        public PCMData(long date, byte[] buffer, int offset, int size) {
            this.date = date;
            this.buffer = new byte[size];
            System.arraycopy(buffer, offset, this.buffer, 0, size);
        }
    }

    public HiFiAudioPlay(int sampleRate, int chs) {
        open(sampleRate, chs);
    }

    /**
     * Sends JSON shaped as {Func: "AudioDecoder.onEvent", notify: 1, Param: {NID, Event:
     * "AudioWave", Wave}}. A JSON error is printed, and nothing is sent.
     */
    public void onNotifyWave(int valid, JSONArray waveArray) {
        try {
            JSONObject Param = new JSONObject();
            JSONObject wave = new JSONObject();
            wave.put("NID", valid);
            wave.put("Event", "AudioWave");
            wave.put("Wave", waveArray);
            Param.put("Param", wave);
            Param.put("Func", "AudioDecoder.onEvent");
            Param.put("notify", 1);

            JavaScriptMethod.onNotify(Param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same envelope as onNotifyWave, with a PlayInfo event carrying the chunk date and
     * the whole seconds still queued.
     */
    public void onNotifyEvent(long date, int remainSec) {
        try {
            JSONObject Param = new JSONObject();
            JSONObject wave = new JSONObject();
            wave.put("Event", "PlayInfo");
            wave.put("Date", date);
            wave.put("RemainSec", remainSec);

            Param.put("Param", wave);
            Param.put("Func", "AudioDecoder.onEvent");
            Param.put("notify", 1);
            JavaScriptMethod.onNotify(Param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean open(final int sampleRate, int chs) {
        this.chs = chs;
        // Example at 8000 Hz mono: bytesof50ms = 8000*1*2/20*2/2 = 800 bytes, which is 400
        // samples, or 50 ms of audio.
        skipsamples = sampleRate * chs / 20;
        bytesof50ms = sampleRate * chs * 2 / 20 * 2 / 2;
        if (chs == 2) {
            // Example at 48000 Hz stereo: 48000*2*2/4 = 48000 bytes, which is a quarter second at
            // 192000 bytes per second.
            int minBufSize = sampleRate * 2 * chs / 4;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, (minBufSize),
                    AudioTrack.MODE_STREAM);
        } else
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, (20340),
                    AudioTrack.MODE_STREAM);
        if (mAudioTrack == null) {
            return false;
        }
        audioEnable = true;
        // The track is left paused, so written data only builds up until play() is called.
        mAudioTrack.pause();

        new Thread() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                JSONArray voipWaveArray = new JSONArray();
                long voipNotifyTime = System.currentTimeMillis();
                int waveLen = 0;
                long date = 0;
                long activeTime = voipNotifyTime;
                // The denoiser writes its output here. The buffer has a fixed size of 96000 bytes.
                byte[] oBuffer = new byte[96000];
                while (isRun) {
                    // Only this thread clears the queue. Setting readLens to writeLens makes the
                    // remaining time read zero. Resetting activeTime keeps a clear from counting
                    // as idle time. The queue, writeLens and the clear flag are shared with the
                    // callers' threads, under this object's lock.
                    PCMData data;
                    synchronized (HiFiAudioPlay.this) {
                        if (clearBufferEnable) {
                            clearBufferEnable = false;
                            queue.clear();
                            activeTime = System.currentTimeMillis();
                            readLens = writeLens;
                            date = 0;
                        }

                        data = queue.poll();
                    }
                    if (data != null) {
                        date = data.date;

                        activeTime = System.currentTimeMillis();
                        // The chunk length is in bytes, and halving it turns it into 16-bit
                        // samples to match writeLens.
                        readLens += data.buffer.length / 2;
                        if (denoiseMode == 0) {
                            mAudioTrack.write(data.buffer, 0, data.buffer.length);
                        } else {
                            // The returned length is written as len * 2 bytes, so it is counted in
                            // samples. Nothing is written when it is zero or less.
                            int len = VLinkVoip.WebrtcDenoise(data.buffer, oBuffer, data.buffer.length, chs);
                            if (len > 0)
                                mAudioTrack.write(oBuffer, 0, len * 2);
                        }

                        // sample a few 16-bit values of the chunk for the wave display
                        for (int i = 0; i < data.buffer.length - 2; i += Math.max(data.buffer.length / 8 * 4, 4)) {
                            // Samples are read little-endian, low byte first. The step is
                            // max(length/8*4, 4). For an 800-byte chunk the step is 400, so the
                            // values at offsets 0 and 400 are taken, two per chunk.
                            short tmp = 0;
                            tmp = (short) (data.buffer[i + 1] & 0xFF);
                            tmp = (short) (tmp << 8);
                            tmp |= (short) (data.buffer[i + 0] & 0xFF);
                            voipWaveArray.put(tmp);
                            waveLen++;

                            // Eight values go out per AudioWave event, and the array is then
                            // replaced so the next batch starts empty.
                            if (waveLen >= 8) {
                                onNotifyWave(0, voipWaveArray);
                                voipWaveArray = new JSONArray();
                                waveLen = 0;
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    long current = System.currentTimeMillis();
                    // More than three seconds since the last chunk or clear ends the worker for
                    // good, because nothing restarts it.
                    if (current - activeTime > 3000) {
                        isRun = false;
                    }

                    if (current - voipNotifyTime >= 500) {
                        // Example: 16000 samples pending at 8000 Hz mono gives 16000 / 8000 = 2
                        // seconds. The integer division drops any fraction.
                        onNotifyEvent(date, (int) (writeLens - readLens) / (sampleRate * HiFiAudioPlay.this.chs));
                        voipNotifyTime = current;
                    }
                }

                // This is cleared first so that fillAudioBytes stops queuing before the queue is
                // emptied and the track closed.
                audioEnable = false;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (HiFiAudioPlay.this) {
                    queue.clear();
                }
                close();
            }
        }.start();
        return true;
    }

    /**
     * This only raises a flag. The worker does the actual clear on its next pass, so chunks queued
     * before then are dropped too.
     */
    public synchronized void clearBuffer() {
        clearBufferEnable = true;
    }

    /**
     * Example with 800-byte chunks and size 2000: the chunks are 800, 800 and 400 bytes, and
     * writeLens grows by 1000. The call does nothing when size is 0 or once the worker has
     * stopped.
     */
    public synchronized void fillAudioBytes(long date, byte[] audio, int offset, int size) {
        if (audioEnable) {
            int cnt = offset;
            int sum = offset + size;
            while (cnt < sum) {
                if (sum - cnt < bytesof50ms) {
                    queue.add(new PCMData(date, audio, cnt, (sum - cnt)));
                    writeLens += (sum - cnt) / 2;
                    return;
                }

                queue.add(new PCMData(date, audio, cnt, bytesof50ms));
                writeLens += bytesof50ms / 2;
                cnt += bytesof50ms;
            }
        }
    }

    public void pause() {
        Log.e("close", "audio pause");

        if (audioEnable) {
            if (mAudioTrack != null && mAudioTrack.getPlayState() == mAudioTrack.PLAYSTATE_PLAYING) {
                // flush discards audio written but not yet played, so play() resumes with fresh
                // data. It works only on a paused or stopped track, so it follows pause().
                mAudioTrack.pause();
                mAudioTrack.flush();
            }
        }
    }

    /**
     * This only starts a track that is not already playing, so calling it repeatedly does no harm.
     */
    public void play() {
        if (audioEnable) {
            if (mAudioTrack != null && mAudioTrack.getPlayState() != mAudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }
        }
    }

    /**
     * The worker calls this when it ends, and afterwards pause() and play() find a null track and
     * do nothing.
     */
    private void close() {
        Log.e("close", "audio close");

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * This only asks the worker to stop. The track is released once the worker notices, which can
     * take up to about 200 ms.
     */
    public void destroy() {
        isRun = false;
    }
}
